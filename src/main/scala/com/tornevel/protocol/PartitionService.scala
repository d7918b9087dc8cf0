/*
 * Defines a thirteen-call unary gRPC protocol over graph and query messages and wires it to a
 * server and to clients through the mu-rpc library. Each call has one MethodDescriptor, built once
 * in the companion object. The server binders pair each descriptor with a handler around a
 * user-supplied PartitionService, and the client classes send each request through the same
 * descriptor, so both sides share one name and one marshaller pair per call. Plain variants run in
 * F; context variants run in Kleisli[F, Context, *], so a Context must be supplied before any call
 * can run.
 */
package com.tornevel.protocol
import _root_.cats.effect.Async
import _root_.cats.effect.Resource
import _root_.cats.effect.std.Dispatcher
import _root_.cats.data.Kleisli
import _root_.com.google.protobuf.empty.Empty

/**
 * Server and clients share this algebra. A server supplies an implementation, and Client
 * implements it by forwarding every call over a gRPC channel, so code written against
 * PartitionService[F] does not depend on which side it runs on. Adding a member here also needs a
 * descriptor, an entry in both binders and a method in both client classes.
 */
trait PartitionService[F[_]] {

  /**
   * GraphInfo is also destroyGraph's request type, so the two calls are told apart on the wire
   * only by their full method names.
   */
  def establishGraph(req: GraphInfo): F[Status]

  def destroyGraph(req: GraphInfo): F[Status]

  /**
   * Returns the same Status response type as establishGraph and destroyGraph, so all three share
   * one response marshaller.
   */
  def establishExecutor(req: Query): F[Status]

  /**
   * processEffects has the same request and response types, so a mix-up between the two is not
   * caught by the compiler.
   */
  def processUpdates(req: GraphAlterations): F[Empty]

  def processEffects(req: GraphAlterations): F[Empty]

  /**
   * The response is the protobuf Empty message, so the caller learns only whether the call
   * completed or failed.
   */
  def receiveMessages(req: VertexMessages): F[Empty]

  /**
   * NodeCount is both this call's response and setMetadata's request, so a value returned here can
   * be passed to setMetadata as it is.
   */
  def establishPerspective(req: PerspectiveCommand): F[NodeCount]

  def setMetadata(req: NodeCount): F[Empty]

  /**
   * executeOperationWithState takes a different request type and returns a different response
   * type, so the two calls cannot be swapped by mistake.
   */
  def executeOperation(req: Operation): F[OperationResult]

  def executeOperationWithState(req: OperationAndState): F[OperationWithStateResult]

  /**
   * endQuery also takes QueryId, so one QueryId value can serve both calls.
   */
  def getResult(req: QueryId): F[PartitionResult]

  /**
   * Shares the PerspectiveCommand request type with establishPerspective, but returns Empty
   * instead of a NodeCount.
   */
  def writePerspective(req: PerspectiveCommand): F[Empty]

  def endQuery(req: QueryId): F[Empty]

}

object PartitionService {

  import higherkindness.mu.rpc.internal.service.GRPCServiceDefBuilder
  import higherkindness.mu.rpc.internal.server.handlers
  import higherkindness.mu.rpc.internal.client.calls
  import higherkindness.mu.rpc.internal.context.ClientContext
  import higherkindness.mu.rpc.internal.context.ServerContext
  import higherkindness.mu.rpc.channel.ManagedChannelInterpreter
  import higherkindness.mu.rpc.channel.UsePlaintext
  import _root_.io.grpc.MethodDescriptor
  import _root_.io.grpc.MethodDescriptor.MethodType
  import higherkindness.mu.rpc.internal.encoders.spb._

  /**
   * The full method name is built from the string "com.tornevel.PartitionService", not from the
   * Scala package, and gives "com.tornevel.PartitionService/establishGraph". Client and server
   * must agree on this exact string, so renaming a method or the service string breaks calls
   * between builds on either side. Marshallers come implicitly from the spb encoders import, so
   * every request and response type needs one in scope. Every method in this file is UNARY.
   */
  val establishGraphMethodDescriptor: _root_.io.grpc.MethodDescriptor[GraphInfo, Status] =
    MethodDescriptor
      .newBuilder(
        implicitly[MethodDescriptor.Marshaller[GraphInfo]],
        implicitly[MethodDescriptor.Marshaller[Status]]
      )
      .setType(MethodType.UNARY)
      .setFullMethodName(
        MethodDescriptor.generateFullMethodName("com.tornevel.PartitionService", "establishGraph")
      )
      .build()
  /**
   * Uses the same GraphInfo and Status marshallers as establishGraph, so only the method name
   * string tells the two apart. Swapping the two strings would send each client call to the other
   * handler without any compile error.
   */
  val destroyGraphMethodDescriptor: _root_.io.grpc.MethodDescriptor[GraphInfo, Status] =
    MethodDescriptor
      .newBuilder(
        implicitly[MethodDescriptor.Marshaller[GraphInfo]],
        implicitly[MethodDescriptor.Marshaller[Status]]
      )
      .setType(MethodType.UNARY)
      .setFullMethodName(
        MethodDescriptor.generateFullMethodName("com.tornevel.PartitionService", "destroyGraph")
      )
      .build()
  /**
   * Query needs its own implicit marshaller from the spb import. A request type without one fails
   * at compile time here, not at bind time.
   */
  val establishExecutorMethodDescriptor: _root_.io.grpc.MethodDescriptor[Query, Status] =
    MethodDescriptor
      .newBuilder(
        implicitly[MethodDescriptor.Marshaller[Query]],
        implicitly[MethodDescriptor.Marshaller[Status]]
      )
      .setType(MethodType.UNARY)
      .setFullMethodName(
        MethodDescriptor.generateFullMethodName("com.tornevel.PartitionService", "establishExecutor")
      )
      .build()
  /**
   * Shares both type parameters with processEffectsMethodDescriptor. The server routes calls by
   * the full method name, so these two names must stay distinct.
   */
  val processUpdatesMethodDescriptor: _root_.io.grpc.MethodDescriptor[GraphAlterations, Empty] =
    MethodDescriptor
      .newBuilder(
        implicitly[MethodDescriptor.Marshaller[GraphAlterations]],
        implicitly[MethodDescriptor.Marshaller[Empty]]
      )
      .setType(MethodType.UNARY)
      .setFullMethodName(
        MethodDescriptor.generateFullMethodName("com.tornevel.PartitionService", "processUpdates")
      )
      .build()
  val processEffectsMethodDescriptor: _root_.io.grpc.MethodDescriptor[GraphAlterations, Empty] =
    MethodDescriptor
      .newBuilder(
        implicitly[MethodDescriptor.Marshaller[GraphAlterations]],
        implicitly[MethodDescriptor.Marshaller[Empty]]
      )
      .setType(MethodType.UNARY)
      .setFullMethodName(
        MethodDescriptor.generateFullMethodName("com.tornevel.PartitionService", "processEffects")
      )
      .build()
  val receiveMessagesMethodDescriptor: _root_.io.grpc.MethodDescriptor[VertexMessages, Empty] =
    MethodDescriptor
      .newBuilder(
        implicitly[MethodDescriptor.Marshaller[VertexMessages]],
        implicitly[MethodDescriptor.Marshaller[Empty]]
      )
      .setType(MethodType.UNARY)
      .setFullMethodName(
        MethodDescriptor.generateFullMethodName("com.tornevel.PartitionService", "receiveMessages")
      )
      .build()
  /**
   * The NodeCount marshaller resolved here is the same one that setMetadataMethodDescriptor uses
   * for its request.
   */
  val establishPerspectiveMethodDescriptor
      : _root_.io.grpc.MethodDescriptor[PerspectiveCommand, NodeCount] =
    MethodDescriptor
      .newBuilder(
        implicitly[MethodDescriptor.Marshaller[PerspectiveCommand]],
        implicitly[MethodDescriptor.Marshaller[NodeCount]]
      )
      .setType(MethodType.UNARY)
      .setFullMethodName(
        MethodDescriptor.generateFullMethodName("com.tornevel.PartitionService", "establishPerspective")
      )
      .build()
  val setMetadataMethodDescriptor: _root_.io.grpc.MethodDescriptor[NodeCount, Empty] =
    MethodDescriptor
      .newBuilder(
        implicitly[MethodDescriptor.Marshaller[NodeCount]],
        implicitly[MethodDescriptor.Marshaller[Empty]]
      )
      .setType(MethodType.UNARY)
      .setFullMethodName(
        MethodDescriptor.generateFullMethodName("com.tornevel.PartitionService", "setMetadata")
      )
      .build()
  /**
   * Each val is built once, when the object is first used. Server and client refer to the same
   * instance, so marshallers are resolved once per process.
   */
  val executeOperationMethodDescriptor
      : _root_.io.grpc.MethodDescriptor[Operation, OperationResult] =
    MethodDescriptor
      .newBuilder(
        implicitly[MethodDescriptor.Marshaller[Operation]],
        implicitly[MethodDescriptor.Marshaller[OperationResult]]
      )
      .setType(MethodType.UNARY)
      .setFullMethodName(
        MethodDescriptor.generateFullMethodName("com.tornevel.PartitionService", "executeOperation")
      )
      .build()
  /**
   * The binders pair each descriptor with a handler explicitly, so the string here does not have
   * to match the trait member name. Keeping them equal only keeps the wire name readable.
   */
  val executeOperationWithStateMethodDescriptor
      : _root_.io.grpc.MethodDescriptor[OperationAndState, OperationWithStateResult] =
    MethodDescriptor
      .newBuilder(
        implicitly[MethodDescriptor.Marshaller[OperationAndState]],
        implicitly[MethodDescriptor.Marshaller[OperationWithStateResult]]
      )
      .setType(MethodType.UNARY)
      .setFullMethodName(
        MethodDescriptor.generateFullMethodName("com.tornevel.PartitionService", "executeOperationWithState")
      )
      .build()
  /**
   * getResult and endQuery both take QueryId but differ in response type, so their descriptors are
   * not interchangeable.
   */
  val getResultMethodDescriptor: _root_.io.grpc.MethodDescriptor[QueryId, PartitionResult] =
    MethodDescriptor
      .newBuilder(
        implicitly[MethodDescriptor.Marshaller[QueryId]],
        implicitly[MethodDescriptor.Marshaller[PartitionResult]]
      )
      .setType(MethodType.UNARY)
      .setFullMethodName(
        MethodDescriptor.generateFullMethodName("com.tornevel.PartitionService", "getResult")
      )
      .build()
  val writePerspectiveMethodDescriptor
      : _root_.io.grpc.MethodDescriptor[PerspectiveCommand, Empty] =
    MethodDescriptor
      .newBuilder(
        implicitly[MethodDescriptor.Marshaller[PerspectiveCommand]],
        implicitly[MethodDescriptor.Marshaller[Empty]]
      )
      .setType(MethodType.UNARY)
      .setFullMethodName(
        MethodDescriptor.generateFullMethodName("com.tornevel.PartitionService", "writePerspective")
      )
      .build()
  /**
   * endQueryMethodDescriptor is the last of the thirteen descriptors. Both binders and both client
   * classes refer to every one of them.
   */
  val endQueryMethodDescriptor: _root_.io.grpc.MethodDescriptor[QueryId, Empty] =
    MethodDescriptor
      .newBuilder(
        implicitly[MethodDescriptor.Marshaller[QueryId]],
        implicitly[MethodDescriptor.Marshaller[Empty]]
      )
      .setType(MethodType.UNARY)
      .setFullMethodName(
        MethodDescriptor.generateFullMethodName("com.tornevel.PartitionService", "endQuery")
      )
      .build()

  /**
   * Builds a ServerServiceDefinition that routes each descriptor to the matching algebra method,
   * passing compressionType to every handler. The Dispatcher lets gRPC's callback-driven handlers
   * run F effects. It is released when the Resource closes, so the definition must be served only
   * while the Resource is open.
   */
  def _bindService[F[_]](compressionType: higherkindness.mu.rpc.protocol.CompressionType)(
      implicit CE: Async[F],
      algebra: PartitionService[F]
  ): Resource[F, _root_.io.grpc.ServerServiceDefinition] =
    // evalMap builds the definition once the dispatcher is allocated. Every handler shares that
    // single dispatcher.
    Dispatcher[F].evalMap { disp =>
      // gRPC's ServerServiceDefinition builder rejects a method whose descriptor names a different
      // service, and it rejects a method name registered twice. This string must therefore equal
      // the one in every descriptor, and no descriptor may appear in two tuples.
      GRPCServiceDefBuilder.build[F](
        "com.tornevel.PartitionService",
        (
          establishGraphMethodDescriptor,
          handlers.unary(algebra.establishGraph, compressionType, disp)
        ),
        (
          destroyGraphMethodDescriptor,
          handlers.unary(algebra.destroyGraph, compressionType, disp)
        ),
        (
          establishExecutorMethodDescriptor,
          handlers.unary(algebra.establishExecutor, compressionType, disp)
        ),
        (
          processUpdatesMethodDescriptor,
          handlers.unary(algebra.processUpdates, compressionType, disp)
        ),
        (
          processEffectsMethodDescriptor,
          handlers.unary(algebra.processEffects, compressionType, disp)
        ),
        (
          receiveMessagesMethodDescriptor,
          handlers.unary(algebra.receiveMessages, compressionType, disp)
        ),
        (
          establishPerspectiveMethodDescriptor,
          handlers.unary(algebra.establishPerspective, compressionType, disp)
        ),
        (
          setMetadataMethodDescriptor,
          handlers.unary(algebra.setMetadata, compressionType, disp)
        ),
        (
          executeOperationMethodDescriptor,
          handlers.unary(algebra.executeOperation, compressionType, disp)
        ),
        (
          executeOperationWithStateMethodDescriptor,
          handlers.unary(algebra.executeOperationWithState, compressionType, disp)
        ),
        (
          getResultMethodDescriptor,
          handlers.unary(algebra.getResult, compressionType, disp)
        ),
        (
          writePerspectiveMethodDescriptor,
          handlers.unary(algebra.writePerspective, compressionType, disp)
        ),
        (
          endQueryMethodDescriptor,
          handlers.unary(algebra.endQuery, compressionType, disp)
        )
      )
    }

  /**
   * Entry point with no arguments. It takes the handler implementation from an implicit
   * PartitionService[F] in scope.
   */
  def bindService[F[_]](
      implicit CE: Async[F],
      algebra: PartitionService[F]
  ): Resource[F, _root_.io.grpc.ServerServiceDefinition] =
    // Identity is the compression type passed to every handler, so callers of bindService cannot
    // choose another one.
    _bindService[F](higherkindness.mu.rpc.protocol.Identity)

  /**
   * The context form of _bindService. Each algebra method returns a Kleisli that needs a Context.
   * serverContext supplies that Context for each incoming call, and the handler runs the Kleisli
   * with it to get an F.
   */
  def _bindContextService[F[_], Context](
      compressionType: higherkindness.mu.rpc.protocol.CompressionType
  )(
      implicit CE: Async[F],
      serverContext: ServerContext[F, Context],
      algebra: PartitionService[Kleisli[F, Context, *]]
  ): Resource[F, _root_.io.grpc.ServerServiceDefinition] = Dispatcher[F].evalMap { disp =>
    // Repeats the same thirteen pairings as _bindService. contextUnary also receives the method
    // descriptor, which handlers.unary does not, so every tuple names its descriptor twice, and
    // both copies must be the same.
    GRPCServiceDefBuilder.build[F](
      "com.tornevel.PartitionService",
      (
        establishGraphMethodDescriptor,
        handlers.contextUnary(
          algebra.establishGraph,
          establishGraphMethodDescriptor,
          compressionType,
          disp
        )
      ),
      (
        destroyGraphMethodDescriptor,
        handlers.contextUnary(
          algebra.destroyGraph,
          destroyGraphMethodDescriptor,
          compressionType,
          disp
        )
      ),
      (
        establishExecutorMethodDescriptor,
        handlers.contextUnary(
          algebra.establishExecutor,
          establishExecutorMethodDescriptor,
          compressionType,
          disp
        )
      ),
      (
        processUpdatesMethodDescriptor,
        handlers.contextUnary(
          algebra.processUpdates,
          processUpdatesMethodDescriptor,
          compressionType,
          disp
        )
      ),
      (
        processEffectsMethodDescriptor,
        handlers.contextUnary(
          algebra.processEffects,
          processEffectsMethodDescriptor,
          compressionType,
          disp
        )
      ),
      (
        receiveMessagesMethodDescriptor,
        handlers.contextUnary(
          algebra.receiveMessages,
          receiveMessagesMethodDescriptor,
          compressionType,
          disp
        )
      ),
      (
        establishPerspectiveMethodDescriptor,
        handlers.contextUnary(
          algebra.establishPerspective,
          establishPerspectiveMethodDescriptor,
          compressionType,
          disp
        )
      ),
      (
        setMetadataMethodDescriptor,
        handlers.contextUnary(
          algebra.setMetadata,
          setMetadataMethodDescriptor,
          compressionType,
          disp
        )
      ),
      (
        executeOperationMethodDescriptor,
        handlers.contextUnary(
          algebra.executeOperation,
          executeOperationMethodDescriptor,
          compressionType,
          disp
        )
      ),
      (
        executeOperationWithStateMethodDescriptor,
        handlers.contextUnary(
          algebra.executeOperationWithState,
          executeOperationWithStateMethodDescriptor,
          compressionType,
          disp
        )
      ),
      (
        getResultMethodDescriptor,
        handlers.contextUnary(
          algebra.getResult,
          getResultMethodDescriptor,
          compressionType,
          disp
        )
      ),
      (
        writePerspectiveMethodDescriptor,
        handlers.contextUnary(
          algebra.writePerspective,
          writePerspectiveMethodDescriptor,
          compressionType,
          disp
        )
      ),
      (
        endQueryMethodDescriptor,
        handlers.contextUnary(
          algebra.endQuery,
          endQueryMethodDescriptor,
          compressionType,
          disp
        )
      )
    )
  }

  /**
   * Same as bindService but for the Kleisli algebra. It needs both an implicit ServerContext and
   * an implicit PartitionService[Kleisli[F, Context, *]] in scope.
   */
  def bindContextService[F[_], Context](
      implicit CE: Async[F],
      serverContext: ServerContext[F, Context],
      algebra: PartitionService[Kleisli[F, Context, *]]
  ): Resource[F, _root_.io.grpc.ServerServiceDefinition] =
    // Identity compression is fixed here, as in bindService.
    _bindContextService[F, Context](higherkindness.mu.rpc.protocol.Identity)

  /**
    * Client for PartitionService
    */
  class Client[F[_]](
      channel: _root_.io.grpc.Channel,
      options: _root_.io.grpc.CallOptions = _root_.io.grpc.CallOptions.DEFAULT
  )(implicit CE: Async[F])
      extends _root_.io.grpc.stub.AbstractStub[Client[F]](channel, options)
      with PartitionService[F] {

    /**
     * gRPC's AbstractStub calls build whenever methods such as withDeadline or withCompression
     * derive a new stub. Returning a fresh Client over the given channel and options is what
     * carries those settings into the calls below.
     */
    override def build(channel: _root_.io.grpc.Channel, options: _root_.io.grpc.CallOptions): Client[F] =
      new Client[F](channel, options)

    /**
     * options is the CallOptions this instance was built with, so a deadline set through a derived
     * stub applies only to calls on that stub.
     */
    def establishGraph(input: GraphInfo): F[Status] =
      calls.unary(input, establishGraphMethodDescriptor, channel, options)

    def destroyGraph(input: GraphInfo): F[Status] =
      calls.unary(input, destroyGraphMethodDescriptor, channel, options)

    /**
     * Each method passes its own descriptor. Passing another call's descriptor of the same types,
     * such as destroyGraph's for establishGraph, would still compile but would reach the wrong
     * server handler.
     */
    def establishExecutor(input: Query): F[Status] =
      calls.unary(input, establishExecutorMethodDescriptor, channel, options)

    def processUpdates(input: GraphAlterations): F[Empty] =
      calls.unary(input, processUpdatesMethodDescriptor, channel, options)

    /**
     * Uses processEffectsMethodDescriptor, not processUpdatesMethodDescriptor. The two are
     * type-compatible, so only the descriptor name separates them.
     */
    def processEffects(input: GraphAlterations): F[Empty] =
      calls.unary(input, processEffectsMethodDescriptor, channel, options)

    def receiveMessages(input: VertexMessages): F[Empty] =
      calls.unary(input, receiveMessagesMethodDescriptor, channel, options)

    def establishPerspective(input: PerspectiveCommand): F[NodeCount] =
      calls.unary(input, establishPerspectiveMethodDescriptor, channel, options)

    def setMetadata(input: NodeCount): F[Empty] =
      calls.unary(input, setMetadataMethodDescriptor, channel, options)

    def executeOperation(input: Operation): F[OperationResult] =
      calls.unary(input, executeOperationMethodDescriptor, channel, options)

    /**
     * The response type comes from the descriptor's type parameters, which is why the declared F
     * type matches it without any conversion.
     */
    def executeOperationWithState(input: OperationAndState): F[OperationWithStateResult] =
      calls.unary(input, executeOperationWithStateMethodDescriptor, channel, options)

    def getResult(input: QueryId): F[PartitionResult] =
      calls.unary(input, getResultMethodDescriptor, channel, options)

    def writePerspective(input: PerspectiveCommand): F[Empty] =
      calls.unary(input, writePerspectiveMethodDescriptor, channel, options)

    /**
     * endQuery sends the request in the same way as the other twelve calls.
     */
    def endQuery(input: QueryId): F[Empty] =
      calls.unary(input, endQueryMethodDescriptor, channel, options)

  }

  /**
   * Builds a channel from channelFor and channelConfigList, which defaults to a plaintext channel,
   * and wraps it in a Client. On release the channel is shut down. gRPC's shutdown starts a
   * graceful close and does not wait for calls in flight to finish.
   */
  def client[F[_]](
      channelFor: _root_.higherkindness.mu.rpc.ChannelFor,
      channelConfigList: List[_root_.higherkindness.mu.rpc.channel.ManagedChannelConfig] =
        List(UsePlaintext()),
      options: _root_.io.grpc.CallOptions = _root_.io.grpc.CallOptions.DEFAULT
  )(implicit CE: Async[F]): Resource[F, PartitionService[F]] =
    // Resource.make ties the channel's shutdown to the Resource scope. CE.void drops the
    // ManagedChannel that shutdown returns, because a release action must yield Unit.
    Resource
      .make(new ManagedChannelInterpreter[F](channelFor, channelConfigList).build)(channel =>
        CE.void(CE.delay(channel.shutdown()))
      )
      .evalMap(ch => CE.delay(new Client[F](ch, options)))

  /**
   * Runs the given F to obtain the channel when the Resource is acquired. The channel is then
   * owned by the Resource and shut down on release, so it must not be shared with code that uses
   * it after that.
   */
  def clientFromChannel[F[_]](
      channel: F[_root_.io.grpc.ManagedChannel],
      options: _root_.io.grpc.CallOptions = _root_.io.grpc.CallOptions.DEFAULT
  )(implicit CE: Async[F]): Resource[F, PartitionService[F]] =
    // Client construction sits inside delay, after the channel is acquired, so no stub exists
    // until the channel does.
    Resource
      .make(channel)(channel => CE.void(CE.delay(channel.shutdown())))
      .evalMap(ch => CE.delay(new Client[F](ch, options)))

  /**
   * Builds the channel at once instead of inside a Resource, so its lifetime is not tied to any
   * scope here. disp must still be open when this is called, because unsafeBuild runs the channel
   * build through it.
   */
  def unsafeClient[F[_]](
      channelFor: _root_.higherkindness.mu.rpc.ChannelFor,
      channelConfigList: List[_root_.higherkindness.mu.rpc.channel.ManagedChannelConfig] =
        List(UsePlaintext()),
      disp: _root_.cats.effect.std.Dispatcher[F],
      options: _root_.io.grpc.CallOptions = _root_.io.grpc.CallOptions.DEFAULT
  )(implicit CE: Async[F]): PartitionService[F] = {
    // unsafeBuild runs the channel build through disp and returns the channel directly.
    val managedChannel =
      new ManagedChannelInterpreter[F](channelFor, channelConfigList).unsafeBuild(disp)
    new Client[F](managedChannel, options)
  }

  /**
   * Wraps an existing Channel without registering any shutdown. Because it takes a plain Channel
   * rather than a ManagedChannel, an already intercepted channel can be passed in.
   */
  def unsafeClientFromChannel[F[_]](
      channel: _root_.io.grpc.Channel,
      options: _root_.io.grpc.CallOptions = _root_.io.grpc.CallOptions.DEFAULT
  )(implicit CE: Async[F]): PartitionService[F] = new Client[F](channel, options)

  /**
    * Client for PartitionService that accepts an implicit Context
    */
  class ContextClient[F[_], Context](
      channel: _root_.io.grpc.Channel,
      options: _root_.io.grpc.CallOptions = _root_.io.grpc.CallOptions.DEFAULT
  )(
      implicit CE: Async[F],
      clientContext: ClientContext[F, Context]
  ) extends _root_.io.grpc.stub.AbstractStub[ContextClient[F, Context]](channel, options)
      with PartitionService[Kleisli[F, Context, *]] {

    /**
     * Same role as Client.build. Returning a ContextClient keeps the Context-aware methods on
     * stubs derived through the AbstractStub helpers.
     */
    override def build(
        channel: _root_.io.grpc.Channel,
        options: _root_.io.grpc.CallOptions
    ): ContextClient[F, Context] = new ContextClient[F, Context](channel, options)

    /**
     * Returns a Kleisli, so nothing is sent until it is run with a Context. clientContext then
     * applies that Context to this single call.
     */
    def establishGraph(input: GraphInfo): Kleisli[F, Context, Status] =
      calls.contextUnary(input, establishGraphMethodDescriptor, channel, options)

    def destroyGraph(input: GraphInfo): Kleisli[F, Context, Status] =
      calls.contextUnary(input, destroyGraphMethodDescriptor, channel, options)

    def establishExecutor(input: Query): Kleisli[F, Context, Status] =
      calls.contextUnary(input, establishExecutorMethodDescriptor, channel, options)

    /**
     * Like the plain Client, processUpdates and processEffects differ only in which descriptor
     * they pass.
     */
    def processUpdates(input: GraphAlterations): Kleisli[F, Context, Empty] =
      calls.contextUnary(input, processUpdatesMethodDescriptor, channel, options)

    def processEffects(input: GraphAlterations): Kleisli[F, Context, Empty] =
      calls.contextUnary(input, processEffectsMethodDescriptor, channel, options)

    def receiveMessages(input: VertexMessages): Kleisli[F, Context, Empty] =
      calls.contextUnary(input, receiveMessagesMethodDescriptor, channel, options)

    def establishPerspective(input: PerspectiveCommand): Kleisli[F, Context, NodeCount] =
      calls.contextUnary(input, establishPerspectiveMethodDescriptor, channel, options)

    def setMetadata(input: NodeCount): Kleisli[F, Context, Empty] =
      calls.contextUnary(input, setMetadataMethodDescriptor, channel, options)

    /**
     * Every method here has the same shape. A new call needs one more method like this, with its
     * own descriptor.
     */
    def executeOperation(input: Operation): Kleisli[F, Context, OperationResult] =
      calls.contextUnary(input, executeOperationMethodDescriptor, channel, options)

    def executeOperationWithState(
        input: OperationAndState
    ): Kleisli[F, Context, OperationWithStateResult] =
      calls.contextUnary(input, executeOperationWithStateMethodDescriptor, channel, options)

    def getResult(input: QueryId): Kleisli[F, Context, PartitionResult] =
      calls.contextUnary(input, getResultMethodDescriptor, channel, options)

    def writePerspective(input: PerspectiveCommand): Kleisli[F, Context, Empty] =
      calls.contextUnary(input, writePerspectiveMethodDescriptor, channel, options)

    /**
     * endQuery sends the request in the same way as the other twelve calls.
     */
    def endQuery(input: QueryId): Kleisli[F, Context, Empty] =
      calls.contextUnary(input, endQueryMethodDescriptor, channel, options)

  }

  /**
   * Context counterpart of client. It has the same channel building and shutdown-on-release, but
   * it yields a ContextClient, so an implicit ClientContext must be in scope.
   */
  def contextClient[F[_], Context](
      channelFor: _root_.higherkindness.mu.rpc.ChannelFor,
      channelConfigList: List[_root_.higherkindness.mu.rpc.channel.ManagedChannelConfig] =
        List(UsePlaintext()),
      options: _root_.io.grpc.CallOptions = _root_.io.grpc.CallOptions.DEFAULT
  )(
      implicit CE: Async[F],
      clientContext: ClientContext[F, Context]
  ): Resource[F, PartitionService[Kleisli[F, Context, *]]] =
    Resource
      .make(new ManagedChannelInterpreter[F](channelFor, channelConfigList).build)(channel =>
        CE.void(CE.delay(channel.shutdown()))
      )
      .evalMap(ch => CE.delay(new ContextClient[F, Context](ch, options)))

  /**
   * As with clientFromChannel, the channel produced by the given F is shut down when the Resource
   * is released.
   */
  def contextClientFromChannel[F[_], Context](
      channel: F[_root_.io.grpc.ManagedChannel],
      options: _root_.io.grpc.CallOptions = _root_.io.grpc.CallOptions.DEFAULT
  )(
      implicit CE: Async[F],
      clientContext: ClientContext[F, Context]
  ): Resource[F, PartitionService[Kleisli[F, Context, *]]] =
    Resource
      .make(channel)(channel => CE.void(CE.delay(channel.shutdown())))
      .evalMap(ch => CE.delay(new ContextClient[F, Context](ch, options)))

  /**
   * Context counterpart of unsafeClient. No shutdown is registered for the channel it builds, and
   * disp must be open during the call.
   */
  def unsafeContextClient[F[_], Context](
      channelFor: _root_.higherkindness.mu.rpc.ChannelFor,
      channelConfigList: List[_root_.higherkindness.mu.rpc.channel.ManagedChannelConfig] =
        List(UsePlaintext()),
      disp: _root_.cats.effect.std.Dispatcher[F],
      options: _root_.io.grpc.CallOptions = _root_.io.grpc.CallOptions.DEFAULT
  )(
      implicit CE: Async[F],
      clientContext: ClientContext[F, Context]
  ): PartitionService[Kleisli[F, Context, *]] = {
    // The built channel is passed to the new ContextClient and is not returned, so the caller gets
    // no direct reference to it.
    val managedChannel =
      new ManagedChannelInterpreter[F](channelFor, channelConfigList).unsafeBuild(disp)
    new ContextClient[F, Context](managedChannel, options)
  }

  /**
   * Wraps the given Channel as it is, with no shutdown registered. An implicit ClientContext must
   * be in scope to build the client.
   */
  def unsafeContextClientFromChannel[F[_], Context](
      channel: _root_.io.grpc.Channel,
      options: _root_.io.grpc.CallOptions = _root_.io.grpc.CallOptions.DEFAULT
  )(
      implicit CE: Async[F],
      clientContext: ClientContext[F, Context]
  ): PartitionService[Kleisli[F, Context, *]] =
    new ContextClient[F, Context](channel, options)

}
