/*
 * Declares a three-call gRPC ingestion interface over an effect F, plus the wire descriptors,
 * server bindings and client constructors that carry it through mu-rpc. Every call is unary: one
 * request in, one Status out, marshalled by the scalapb encoders imported into the companion. On
 * the server, handlers run their F effects through a Dispatcher scoped to a Resource, so a service
 * definition is usable only while that resource is open. Client stubs send each call through the
 * same descriptor values the server binds, which is what keeps both sides agreeing on method
 * names. The Context variants lift the algebra into Kleisli so that each call carries a Context
 * supplied by ServerContext or ClientContext.
 */
package com.tornevel.protocol
import _root_.cats.effect.Resource
import _root_.io.grpc.{CallOptions, Channel, ManagedChannel, MethodDescriptor, ServerServiceDefinition}
import _root_.cats.data.Kleisli
import _root_.cats.effect.Async
import _root_.higherkindness.mu.rpc.internal.client.calls
import _root_.higherkindness.mu.rpc.internal.context.{ClientContext, ServerContext}
import _root_.higherkindness.mu.rpc.ChannelFor
import _root_.higherkindness.mu.rpc.channel.{ManagedChannelConfig, ManagedChannelInterpreter, UsePlaintext}
/**
 * The same algebra is implemented by server-side business logic and by the client stubs below. In
 * the context variants, F becomes Kleisli[F, Context, *].
 */
trait IngestionService[F[_]] {
  def establishGraph(req: com.tornevel.protocol.GraphInfo): F[com.tornevel.protocol.Status]
  def destroyGraph(req: com.tornevel.protocol.GraphInfo): F[com.tornevel.protocol.Status]
  def ingestData(req: com.tornevel.protocol.IngestData): F[com.tornevel.protocol.Status]
}
object IngestionService {
  import _root_.higherkindness.mu.rpc.internal.{service, server}
  import _root_.higherkindness.mu.rpc.internal.encoders.spb._
  import _root_.higherkindness.mu.rpc.protocol.Identity

  /**
   * The full method name is the wire identity of the call, built as
   * "com.tornevel.IngestionService/establishGraph". It uses the proto service name, not the Scala
   * package, so renaming it breaks every peer that has not been rebuilt.
   */
  val establishGraphMethodDescriptor: MethodDescriptor[com.tornevel.protocol.GraphInfo, com.tornevel.protocol.Status] = MethodDescriptor
    .newBuilder(
      implicitly[MethodDescriptor.Marshaller[com.tornevel.protocol.GraphInfo]],
      implicitly[MethodDescriptor.Marshaller[com.tornevel.protocol.Status]]
    )
    .setType(MethodDescriptor.MethodType.UNARY)
    .setFullMethodName(
      MethodDescriptor.generateFullMethodName("com.tornevel.IngestionService", "establishGraph")
    )
    .build()
  /**
   * Same types and builder steps as establishGraph. Only the method name tells the two GraphInfo
   * calls apart on the wire, so the name strings must stay distinct.
   */
  val destroyGraphMethodDescriptor: MethodDescriptor[com.tornevel.protocol.GraphInfo, com.tornevel.protocol.Status] = MethodDescriptor
    .newBuilder(
      implicitly[MethodDescriptor.Marshaller[com.tornevel.protocol.GraphInfo]],
      implicitly[MethodDescriptor.Marshaller[com.tornevel.protocol.Status]]
    )
    .setType(MethodDescriptor.MethodType.UNARY)
    .setFullMethodName(
      MethodDescriptor.generateFullMethodName("com.tornevel.IngestionService", "destroyGraph")
    )
    .build()
  /**
   * This is the only descriptor whose request type is IngestData. Its marshaller is resolved
   * implicitly from the spb encoders import.
   */
  val ingestDataMethodDescriptor: MethodDescriptor[com.tornevel.protocol.IngestData, com.tornevel.protocol.Status] = MethodDescriptor
    .newBuilder(
      implicitly[MethodDescriptor.Marshaller[com.tornevel.protocol.IngestData]],
      implicitly[MethodDescriptor.Marshaller[com.tornevel.protocol.Status]]
    )
    .setType(MethodDescriptor.MethodType.UNARY)
    .setFullMethodName(
      MethodDescriptor.generateFullMethodName("com.tornevel.IngestionService", "ingestData")
    )
    .build()
  /**
   * Pairs each descriptor with a unary handler that forwards the decoded request to the matching
   * algebra method. The same compressionType is passed to every handler.
   */
  def _bindService[F[_]](
      compressionType: _root_.higherkindness.mu.rpc.protocol.CompressionType
  )(
      implicit CE: Async[F],
      algebra: IngestionService[F]
  ): Resource[F, ServerServiceDefinition] = {
    import _root_.cats.effect.std.Dispatcher
    // The Dispatcher is allocated with this Resource and released with it. The returned
    // ServerServiceDefinition must not outlive the Resource, because its handlers submit their
    // effects to this dispatcher.
    Dispatcher[F].evalMap { disp =>
      // This service name must equal the one given to generateFullMethodName in the descriptors.
      // Otherwise the definition's name and its methods' full names would disagree.
      service.GRPCServiceDefBuilder.build[F](
        "com.tornevel.IngestionService",
        (
          establishGraphMethodDescriptor,
          server.handlers.unary[F, com.tornevel.protocol.GraphInfo, com.tornevel.protocol.Status](
            algebra.establishGraph(_),
            compressionType,
            disp
          )
        ),
        (
          destroyGraphMethodDescriptor,
          server.handlers.unary[F, com.tornevel.protocol.GraphInfo, com.tornevel.protocol.Status](
            algebra.destroyGraph(_),
            compressionType,
            disp
          )
        ),
        (
          ingestDataMethodDescriptor,
          server.handlers.unary[F, com.tornevel.protocol.IngestData, com.tornevel.protocol.Status](
            algebra.ingestData(_),
            compressionType,
            disp
          )
        )
      )
    }
  }
  def bindService[F[_]](
      implicit CE: Async[F],
      algebra: IngestionService[F]
  ): Resource[F, ServerServiceDefinition] =
    // Identity is the uncompressed choice. Callers wanting another CompressionType call
    // _bindService directly.
    _bindService[F](Identity)(CE, algebra)
  /**
   * Here the algebra methods return Kleisli, so each handler needs a Context before it can run.
   * contextUnary, unlike unary, is also handed the method descriptor, and serverContext comes into
   * scope implicitly.
   */
  def _bindContextService[F[_], Context](
      compressionType: _root_.higherkindness.mu.rpc.protocol.CompressionType
  )(
      implicit CE: Async[F],
      serverContext: ServerContext[F, Context],
      algebra: IngestionService[Kleisli[F, Context, *]]
  ): Resource[F, ServerServiceDefinition] =
    // The Dispatcher lifetime rule is the same as in _bindService: the definition is valid only
    // while this Resource is open.
    _root_.cats.effect
      .std
      .Dispatcher[F]
      .evalMap { disp =>
        service.GRPCServiceDefBuilder.build[F](
          "com.tornevel.IngestionService",
          (
            establishGraphMethodDescriptor,
            server
              .handlers
              .contextUnary[F, Context, com.tornevel.protocol.GraphInfo, com.tornevel.protocol.Status](
                algebra.establishGraph(_),
                establishGraphMethodDescriptor,
                compressionType,
                disp
              )
          ),
          (
            destroyGraphMethodDescriptor,
            server
              .handlers
              .contextUnary[F, Context, com.tornevel.protocol.GraphInfo, com.tornevel.protocol.Status](
                algebra.destroyGraph(_),
                destroyGraphMethodDescriptor,
                compressionType,
                disp
              )
          ),
          (
            ingestDataMethodDescriptor,
            server
              .handlers
              .contextUnary[F, Context, com.tornevel.protocol.IngestData, com.tornevel.protocol.Status](
                algebra.ingestData(_),
                ingestDataMethodDescriptor,
                compressionType,
                disp
              )
          )
        )
      }
  def bindContextService[F[_], Context](
      implicit CE: Async[F],
      serverContext: ServerContext[F, Context],
      algebra: IngestionService[Kleisli[F, Context, *]]
  ): Resource[F, ServerServiceDefinition] =
    // Binds with Identity compression, mirroring bindService.
    _bindContextService[F, Context](Identity)(CE, serverContext, algebra)
  /*
   * Client-side stub for IngestionService
   */
  class Client[F[_]](
      channel: Channel,
      options: CallOptions = CallOptions.DEFAULT
  )(
      implicit CE: Async[F]
  ) extends _root_.io.grpc.stub.AbstractStub[Client[F]](channel, options) with IngestionService[F] {
    /**
     * AbstractStub calls build whenever a with-method such as withDeadline derives a new stub.
     * Returning a Client keeps the derived stub usable as an IngestionService with the new
     * options.
     */
    override def build(channel: Channel, options: CallOptions) = new Client[F](channel, options)
    def establishGraph(input: com.tornevel.protocol.GraphInfo): F[com.tornevel.protocol.Status] =
      // Passing the stub's own options means options set through with-methods apply to this call.
      calls.unary(input, IngestionService.establishGraphMethodDescriptor, channel, options)
    def destroyGraph(input: com.tornevel.protocol.GraphInfo): F[com.tornevel.protocol.Status] =
      calls.unary(input, IngestionService.destroyGraphMethodDescriptor, channel, options)
    def ingestData(input: com.tornevel.protocol.IngestData): F[com.tornevel.protocol.Status] =
      calls.unary(input, IngestionService.ingestDataMethodDescriptor, channel, options)
  }

  /*
   * Client-side context stub for IngestionService
   */
  class ContextClient[F[_], Context](
      channel: Channel,
      options: CallOptions = CallOptions.DEFAULT
  )(
      implicit CE: Async[F],
      clientContext: ClientContext[F, Context]
  ) extends _root_.io.grpc.stub.AbstractStub[ContextClient[F, Context]](channel, options)
      with IngestionService[Kleisli[F, Context, *]] {
    /**
     * Plays the same role as Client.build, so derived stubs keep their Context type and
     * clientContext.
     */
    override def build(channel: Channel, options: CallOptions) =
      new ContextClient[F, Context](channel, options)
    def establishGraph(
        input: com.tornevel.protocol.GraphInfo
    ): Kleisli[F, Context, com.tornevel.protocol.Status] =
      // The result is a Kleisli, so no request is sent until it is run with a Context.
      calls.contextUnary(input, IngestionService.establishGraphMethodDescriptor, channel, options)
    def destroyGraph(
        input: com.tornevel.protocol.GraphInfo
    ): Kleisli[F, Context, com.tornevel.protocol.Status] =
      calls.contextUnary(input, IngestionService.destroyGraphMethodDescriptor, channel, options)
    def ingestData(
        input: com.tornevel.protocol.IngestData
    ): Kleisli[F, Context, com.tornevel.protocol.Status] =
      calls.contextUnary(input, IngestionService.ingestDataMethodDescriptor, channel, options)
  }
  /**
   * The channel is built when the Resource is acquired and shut down when it is released. The
   * default config list is plaintext only, so TLS needs an explicitly supplied list.
   */
  def client[F[_]](
      channelFor: ChannelFor,
      channelConfigList: List[ManagedChannelConfig] = List(UsePlaintext()),
      options: CallOptions = CallOptions.DEFAULT
  )(
      implicit CE: Async[F]
  ): Resource[F, IngestionService[F]] =
    // grpc-java's shutdown stops new calls but lets in-flight ones finish. Release does not wait
    // for them to complete.
    Resource
      .make(new ManagedChannelInterpreter[F](channelFor, channelConfigList).build)(channel =>
        CE.void(CE.delay(channel.shutdown()))
      )
      .evalMap(ch => CE.delay(new Client[F](ch, options)))
  /**
   * The supplied F[ManagedChannel] runs on acquisition, and the resulting channel is shut down on
   * release. The Resource therefore owns the channel even though the caller built it.
   */
  def clientFromChannel[F[_]](
      channel: F[ManagedChannel],
      options: CallOptions = CallOptions.DEFAULT
  )(
      implicit CE: Async[F]
  ): Resource[F, IngestionService[F]] =
    Resource
      .make(channel)(channel => CE.void(CE.delay(channel.shutdown())))
      .evalMap(ch => CE.delay(new Client[F](ch, options)))
  /**
   * Builds the channel eagerly through disp, outside any Resource, and nothing here ever shuts it
   * down. The caller owns its lifetime, and disp must still be open when this is called.
   */
  def unsafeClient[F[_]](
      channelFor: ChannelFor,
      channelConfigList: List[ManagedChannelConfig] = List(UsePlaintext()),
      disp: _root_.cats.effect.std.Dispatcher[F],
      options: CallOptions = CallOptions.DEFAULT
  )(
      implicit CE: Async[F]
  ): IngestionService[F] = {
    val managedChannel = new ManagedChannelInterpreter[F](channelFor, channelConfigList).unsafeBuild(disp)
    new Client[F](managedChannel, options)
  }
  /**
   * Wraps the given Channel as-is without taking ownership of it. Any Channel works here,
   * including one wrapped with interceptors.
   */
  def unsafeClientFromChannel[F[_]](
      channel: Channel,
      options: CallOptions = CallOptions.DEFAULT
  )(
      implicit CE: Async[F]
  ): IngestionService[F] =
    new Client[F](channel, options)
  /**
   * Has the same channel lifecycle as client, but yields ContextClient stubs whose calls need a
   * Context to run.
   */
  def contextClient[F[_], Context](
      channelFor: ChannelFor,
      channelConfigList: List[ManagedChannelConfig] = List(UsePlaintext()),
      options: CallOptions = CallOptions.DEFAULT
  )(
      implicit CE: Async[F],
      clientContext: ClientContext[F, Context]
  ): Resource[F, IngestionService[Kleisli[F, Context, *]]] =
    Resource
      .make(new ManagedChannelInterpreter[F](channelFor, channelConfigList).build)(channel =>
        CE.void(CE.delay(channel.shutdown()))
      )
      .evalMap(ch => CE.delay(new ContextClient[F, Context](ch, options)))
  /**
   * Has the same ownership rule as clientFromChannel: the channel produced by the given effect is
   * shut down on release.
   */
  def contextClientFromChannel[F[_], Context](
      channel: F[ManagedChannel],
      options: CallOptions = CallOptions.DEFAULT
  )(
      implicit CE: Async[F],
      clientContext: ClientContext[F, Context]
  ): Resource[F, IngestionService[Kleisli[F, Context, *]]] =
    Resource
      .make(channel)(channel => CE.void(CE.delay(channel.shutdown())))
      .evalMap(ch => CE.delay(new ContextClient[F, Context](ch, options)))
  /**
   * Has the same caveats as unsafeClient: the channel is built eagerly through disp and never shut
   * down here.
   */
  def unsafeContextClient[F[_], Context](
      channelFor: ChannelFor,
      channelConfigList: List[ManagedChannelConfig] = List(UsePlaintext()),
      disp: _root_.cats.effect.std.Dispatcher[F],
      options: CallOptions = CallOptions.DEFAULT
  )(
      implicit CE: Async[F],
      clientContext: ClientContext[F, Context]
  ): IngestionService[Kleisli[F, Context, *]] = {
    val managedChannel = new ManagedChannelInterpreter[F](channelFor, channelConfigList).unsafeBuild(disp)
    new ContextClient[F, Context](managedChannel, options)
  }
  /**
   * Wraps the Channel without managing it, like unsafeClientFromChannel. clientContext is captured
   * by the stub for every call.
   */
  def unsafeContextClientFromChannel[F[_], Context](
      channel: Channel,
      options: CallOptions = CallOptions.DEFAULT
  )(
      implicit CE: Async[F],
      clientContext: ClientContext[F, Context]
  ): IngestionService[Kleisli[F, Context, *]] =
    new ContextClient[F, Context](channel, options)
}
