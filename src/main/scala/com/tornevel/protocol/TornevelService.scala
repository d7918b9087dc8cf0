/*
 * Declares a graph service's RPC contract on mu-rpc over gRPC: eight operations, seven unary and
 * one server-streaming (submitQuery), abstracted over an effect F. Each operation has one
 * MethodDescriptor that fixes its wire name, protobuf marshallers and call type. The server
 * binders pair those descriptors with handlers that call a supplied implementation, and the client
 * classes send calls through the same descriptors over a gRPC Channel. Everything comes in two
 * flavours: plain F, and Kleisli[F, Context, *], where a Context value is supplied through
 * ServerContext or ClientContext. The Resource-returning client factories shut their channel down
 * on release; the unsafe ones leave that to the caller.
 */
package com.tornevel.protocol
import _root_.higherkindness.mu.rpc.protocol._
/**
 * The algebra that a server implements and that Client and ContextClient implement. F is left
 * abstract so that the same trait serves as TornevelService[F] and as TornevelService[Kleisli[F,
 * Context, *]] in the context variants.
 */
trait TornevelService[F[_]]{
def establishGraph(req: com.tornevel.protocol.GraphInfo): F[com.tornevel.protocol.Status]
def connectToGraph(req: com.tornevel.protocol.GraphInfo): F[com.google.protobuf.empty.Empty]
/**
 * The only operation whose result is a stream. The outer F yields an fs2 Stream of updates, so
 * getting the stream and consuming it are two separate effects; the server binder and the client
 * both rely on this shape.
 */
def submitQuery(req: com.tornevel.protocol.Query): F[_root_.fs2.Stream[F, com.tornevel.protocol.QueryUpdateMessage]]
def submitSource(req: com.tornevel.protocol.IngestData): F[com.tornevel.protocol.Status]
def disconnect(req: com.tornevel.protocol.GraphInfo): F[com.tornevel.protocol.Status]
def destroyGraph(req: com.tornevel.protocol.DestroyGraph): F[com.tornevel.protocol.Status]
/**
 * Returns OptionalId rather than a bare id, so an implementation has a message through which it
 * can answer when it has no id to give.
 */
def getNextAvailableId(req: com.tornevel.protocol.IdPool): F[com.tornevel.protocol.OptionalId]
def processUpdate(req: com.tornevel.protocol.GraphUpdate): F[com.tornevel.protocol.Status]
}

/**
 * Holds the state that the server and client sides share: one descriptor per operation, the server
 * binders, the two client classes and the factories that build clients.
 */
object TornevelService {
import _root_.cats.syntax.all._
import _root_.cats.data.Kleisli
import _root_.cats.effect.{Async, Resource}
import _root_.cats.effect.std.Dispatcher
import _root_.io.grpc.{Channel, ManagedChannel}
import _root_.higherkindness.mu.rpc.internal.context.{ClientContext, ServerContext}

/**
 * The full method name built here, "com.tornevel.TornevelService/establishGraph", is what goes on
 * the wire. It uses the service name, not the Scala package com.tornevel.protocol, so changing
 * either string breaks calls between peers built from different copies of this file. Server and
 * client share this one descriptor, which keeps the two sides in step.
 */
val establishGraphMethodDescriptor: _root_.io.grpc.MethodDescriptor[com.tornevel.protocol.GraphInfo, com.tornevel.protocol.Status] = _root_.io.grpc.MethodDescriptor.newBuilder(
  _root_.higherkindness.mu.rpc.internal.encoders.spb.scalapbGeneratedMessageMarshaller(com.tornevel.protocol.GraphInfo.messageCompanion),
  _root_.higherkindness.mu.rpc.internal.encoders.spb.scalapbGeneratedMessageMarshaller(com.tornevel.protocol.Status.messageCompanion)
)
  .setType(_root_.io.grpc.MethodDescriptor.MethodType.UNARY)
  .setFullMethodName(_root_.io.grpc.MethodDescriptor.generateFullMethodName("com.tornevel.TornevelService", "establishGraph"))
  .build()

/**
 * The response marshaller is for the well-known protobuf Empty message, so a successful
 * connectToGraph carries no payload, unlike the operations that answer with Status.
 */
val connectToGraphMethodDescriptor: _root_.io.grpc.MethodDescriptor[com.tornevel.protocol.GraphInfo, com.google.protobuf.empty.Empty] = _root_.io.grpc.MethodDescriptor.newBuilder(
  _root_.higherkindness.mu.rpc.internal.encoders.spb.scalapbGeneratedMessageMarshaller(com.tornevel.protocol.GraphInfo.messageCompanion),
  _root_.higherkindness.mu.rpc.internal.encoders.spb.scalapbGeneratedMessageMarshaller(com.google.protobuf.empty.Empty.messageCompanion)
)
  .setType(_root_.io.grpc.MethodDescriptor.MethodType.UNARY)
  .setFullMethodName(_root_.io.grpc.MethodDescriptor.generateFullMethodName("com.tornevel.TornevelService", "connectToGraph"))
  .build()

/**
 * SERVER_STREAMING must agree with the serverStreaming handler in the binders and with
 * client.fs2.calls.serverStreaming in both clients. If it is marked UNARY while those stay
 * streaming, gRPC rejects the second response message.
 */
val submitQueryMethodDescriptor: _root_.io.grpc.MethodDescriptor[com.tornevel.protocol.Query, com.tornevel.protocol.QueryUpdateMessage] = _root_.io.grpc.MethodDescriptor.newBuilder(
  _root_.higherkindness.mu.rpc.internal.encoders.spb.scalapbGeneratedMessageMarshaller(com.tornevel.protocol.Query.messageCompanion),
  _root_.higherkindness.mu.rpc.internal.encoders.spb.scalapbGeneratedMessageMarshaller(com.tornevel.protocol.QueryUpdateMessage.messageCompanion)
)
  .setType(_root_.io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
  .setFullMethodName(_root_.io.grpc.MethodDescriptor.generateFullMethodName("com.tornevel.TornevelService", "submitQuery"))
  .build()

/**
 * Like every descriptor here, the wire name is built from "com.tornevel.TornevelService" plus the
 * method name; for this one it is "com.tornevel.TornevelService/submitSource". Renaming the Scala
 * method does not change this string.
 */
val submitSourceMethodDescriptor: _root_.io.grpc.MethodDescriptor[com.tornevel.protocol.IngestData, com.tornevel.protocol.Status] = _root_.io.grpc.MethodDescriptor.newBuilder(
  _root_.higherkindness.mu.rpc.internal.encoders.spb.scalapbGeneratedMessageMarshaller(com.tornevel.protocol.IngestData.messageCompanion),
  _root_.higherkindness.mu.rpc.internal.encoders.spb.scalapbGeneratedMessageMarshaller(com.tornevel.protocol.Status.messageCompanion)
)
  .setType(_root_.io.grpc.MethodDescriptor.MethodType.UNARY)
  .setFullMethodName(_root_.io.grpc.MethodDescriptor.generateFullMethodName("com.tornevel.TornevelService", "submitSource"))
  .build()

val disconnectMethodDescriptor: _root_.io.grpc.MethodDescriptor[com.tornevel.protocol.GraphInfo, com.tornevel.protocol.Status] = _root_.io.grpc.MethodDescriptor.newBuilder(
  _root_.higherkindness.mu.rpc.internal.encoders.spb.scalapbGeneratedMessageMarshaller(com.tornevel.protocol.GraphInfo.messageCompanion),
  _root_.higherkindness.mu.rpc.internal.encoders.spb.scalapbGeneratedMessageMarshaller(com.tornevel.protocol.Status.messageCompanion)
)
  .setType(_root_.io.grpc.MethodDescriptor.MethodType.UNARY)
  .setFullMethodName(_root_.io.grpc.MethodDescriptor.generateFullMethodName("com.tornevel.TornevelService", "disconnect"))
  .build()

val destroyGraphMethodDescriptor: _root_.io.grpc.MethodDescriptor[com.tornevel.protocol.DestroyGraph, com.tornevel.protocol.Status] = _root_.io.grpc.MethodDescriptor.newBuilder(
  _root_.higherkindness.mu.rpc.internal.encoders.spb.scalapbGeneratedMessageMarshaller(com.tornevel.protocol.DestroyGraph.messageCompanion),
  _root_.higherkindness.mu.rpc.internal.encoders.spb.scalapbGeneratedMessageMarshaller(com.tornevel.protocol.Status.messageCompanion)
)
  .setType(_root_.io.grpc.MethodDescriptor.MethodType.UNARY)
  .setFullMethodName(_root_.io.grpc.MethodDescriptor.generateFullMethodName("com.tornevel.TornevelService", "destroyGraph"))
  .build()

/**
 * Request and response use different marshallers (IdPool in, OptionalId out), so the type
 * parameters and the two messageCompanion arguments must be changed together.
 */
val getNextAvailableIdMethodDescriptor: _root_.io.grpc.MethodDescriptor[com.tornevel.protocol.IdPool, com.tornevel.protocol.OptionalId] = _root_.io.grpc.MethodDescriptor.newBuilder(
  _root_.higherkindness.mu.rpc.internal.encoders.spb.scalapbGeneratedMessageMarshaller(com.tornevel.protocol.IdPool.messageCompanion),
  _root_.higherkindness.mu.rpc.internal.encoders.spb.scalapbGeneratedMessageMarshaller(com.tornevel.protocol.OptionalId.messageCompanion)
)
  .setType(_root_.io.grpc.MethodDescriptor.MethodType.UNARY)
  .setFullMethodName(_root_.io.grpc.MethodDescriptor.generateFullMethodName("com.tornevel.TornevelService", "getNextAvailableId"))
  .build()

val processUpdateMethodDescriptor: _root_.io.grpc.MethodDescriptor[com.tornevel.protocol.GraphUpdate, com.tornevel.protocol.Status] = _root_.io.grpc.MethodDescriptor.newBuilder(
  _root_.higherkindness.mu.rpc.internal.encoders.spb.scalapbGeneratedMessageMarshaller(com.tornevel.protocol.GraphUpdate.messageCompanion),
  _root_.higherkindness.mu.rpc.internal.encoders.spb.scalapbGeneratedMessageMarshaller(com.tornevel.protocol.Status.messageCompanion)
)
  .setType(_root_.io.grpc.MethodDescriptor.MethodType.UNARY)
  .setFullMethodName(_root_.io.grpc.MethodDescriptor.generateFullMethodName("com.tornevel.TornevelService", "processUpdate"))
  .build()

/**
 * Builds the server's service definition. Each of the eight descriptors is paired with a handler
 * that calls the implicit algebra, and every handler uses the given compression.
 */
def _bindService[F[_]](compressionType: CompressionType)(implicit CE: Async[F], algebra: TornevelService[F]): Resource[F, _root_.io.grpc.ServerServiceDefinition] =
  // The Dispatcher lets gRPC's callback threads run F effects. It lives exactly as long as the
  // returned Resource, so the service definition must not be used after that Resource has been
  // released.
  Dispatcher[F].evalMap{ disp =>
    // The service name here must equal the one inside the descriptors' full method names. The
    // argument order for the streaming handler is (disp, compressionType), the reverse of the
    // unary handlers.
    _root_.higherkindness.mu.rpc.internal.service.GRPCServiceDefBuilder.build[F](
      "com.tornevel.TornevelService",
      (establishGraphMethodDescriptor, _root_.higherkindness.mu.rpc.internal.server.handlers.unary[F, com.tornevel.protocol.GraphInfo, com.tornevel.protocol.Status](algebra.establishGraph, compressionType, disp)),
      (connectToGraphMethodDescriptor, _root_.higherkindness.mu.rpc.internal.server.handlers.unary[F, com.tornevel.protocol.GraphInfo, com.google.protobuf.empty.Empty](algebra.connectToGraph, compressionType, disp)),
      (submitQueryMethodDescriptor, _root_.higherkindness.mu.rpc.internal.server.fs2.handlers.serverStreaming[F, com.tornevel.protocol.Query, com.tornevel.protocol.QueryUpdateMessage]((req, _) => algebra.submitQuery(req), disp, compressionType)),
      (submitSourceMethodDescriptor, _root_.higherkindness.mu.rpc.internal.server.handlers.unary[F, com.tornevel.protocol.IngestData, com.tornevel.protocol.Status](algebra.submitSource, compressionType, disp)),
      (disconnectMethodDescriptor, _root_.higherkindness.mu.rpc.internal.server.handlers.unary[F, com.tornevel.protocol.GraphInfo, com.tornevel.protocol.Status](algebra.disconnect, compressionType, disp)),
      (destroyGraphMethodDescriptor, _root_.higherkindness.mu.rpc.internal.server.handlers.unary[F, com.tornevel.protocol.DestroyGraph, com.tornevel.protocol.Status](algebra.destroyGraph, compressionType, disp)),
      (getNextAvailableIdMethodDescriptor, _root_.higherkindness.mu.rpc.internal.server.handlers.unary[F, com.tornevel.protocol.IdPool, com.tornevel.protocol.OptionalId](algebra.getNextAvailableId, compressionType, disp)),
      (processUpdateMethodDescriptor, _root_.higherkindness.mu.rpc.internal.server.handlers.unary[F, com.tornevel.protocol.GraphUpdate, com.tornevel.protocol.Status](algebra.processUpdate, compressionType, disp))
    )
  }

/**
 * Identity means responses are not compressed. Use _bindService directly to choose another
 * CompressionType.
 */
def bindService[F[_]](implicit CE: Async[F], algebra: TornevelService[F]): Resource[F, _root_.io.grpc.ServerServiceDefinition] =
  _bindService[F](_root_.higherkindness.mu.rpc.protocol.Identity)

/**
 * Same wiring as _bindService, but the algebra runs in Kleisli[F, Context, *]. Each handler
 * receives its own descriptor along with the implicit ServerContext, which supplies the Context
 * value the Kleisli is run with.
 */
def _bindContextService[F[_], Context](compressionType: CompressionType)(implicit
  CE: Async[F],
  serverContext: ServerContext[F, Context],
  algebra: TornevelService[Kleisli[F, Context, *]]
): Resource[F, _root_.io.grpc.ServerServiceDefinition] =
  // A separate Dispatcher, scoped to this Resource the same way as in _bindService.
  Dispatcher[F].evalMap{ disp =>
    // submitQuery is passed as the algebra method itself rather than through a wrapper, because
    // contextServerStreaming takes the Kleisli-returning function directly.
    _root_.higherkindness.mu.rpc.internal.service.GRPCServiceDefBuilder.build[F](
      "com.tornevel.TornevelService",
      (establishGraphMethodDescriptor, _root_.higherkindness.mu.rpc.internal.server.handlers.contextUnary[F, Context, com.tornevel.protocol.GraphInfo, com.tornevel.protocol.Status](algebra.establishGraph, establishGraphMethodDescriptor, compressionType, disp)),
      (connectToGraphMethodDescriptor, _root_.higherkindness.mu.rpc.internal.server.handlers.contextUnary[F, Context, com.tornevel.protocol.GraphInfo, com.google.protobuf.empty.Empty](algebra.connectToGraph, connectToGraphMethodDescriptor, compressionType, disp)),
      (submitQueryMethodDescriptor, _root_.higherkindness.mu.rpc.internal.server.fs2.handlers.contextServerStreaming[F, Context, com.tornevel.protocol.Query, com.tornevel.protocol.QueryUpdateMessage](algebra.submitQuery, submitQueryMethodDescriptor, disp, compressionType)),
      (submitSourceMethodDescriptor, _root_.higherkindness.mu.rpc.internal.server.handlers.contextUnary[F, Context, com.tornevel.protocol.IngestData, com.tornevel.protocol.Status](algebra.submitSource, submitSourceMethodDescriptor, compressionType, disp)),
      (disconnectMethodDescriptor, _root_.higherkindness.mu.rpc.internal.server.handlers.contextUnary[F, Context, com.tornevel.protocol.GraphInfo, com.tornevel.protocol.Status](algebra.disconnect, disconnectMethodDescriptor, compressionType, disp)),
      (destroyGraphMethodDescriptor, _root_.higherkindness.mu.rpc.internal.server.handlers.contextUnary[F, Context, com.tornevel.protocol.DestroyGraph, com.tornevel.protocol.Status](algebra.destroyGraph, destroyGraphMethodDescriptor, compressionType, disp)),
      (getNextAvailableIdMethodDescriptor, _root_.higherkindness.mu.rpc.internal.server.handlers.contextUnary[F, Context, com.tornevel.protocol.IdPool, com.tornevel.protocol.OptionalId](algebra.getNextAvailableId, getNextAvailableIdMethodDescriptor, compressionType, disp)),
      (processUpdateMethodDescriptor, _root_.higherkindness.mu.rpc.internal.server.handlers.contextUnary[F, Context, com.tornevel.protocol.GraphUpdate, com.tornevel.protocol.Status](algebra.processUpdate, processUpdateMethodDescriptor, compressionType, disp))
    )
  }

/**
 * Context-aware binder with Identity (no) compression. It needs both an implicit ServerContext and
 * a Kleisli-based algebra in scope.
 */
def bindContextService[F[_], Context](implicit
  CE: Async[F],
  serverContext: ServerContext[F, Context],
  algebra: TornevelService[Kleisli[F, Context, *]]
): Resource[F, _root_.io.grpc.ServerServiceDefinition] =
  _bindContextService[F, Context](_root_.higherkindness.mu.rpc.protocol.Identity)

  // A stub that sends each operation over the given channel. The CallOptions passed at
  // construction go to every call, and a per-call deadline or option change comes from
  // AbstractStub copies made through build.
  class Client[F[_]](
    channel: Channel,
    options: _root_.io.grpc.CallOptions = _root_.io.grpc.CallOptions.DEFAULT
  )(implicit CE: Async[F]) extends _root_.io.grpc.stub.AbstractStub[Client[F]](channel, options) with TornevelService[F]{

    /**
     * AbstractStub calls build to make copies with changed options, such as a deadline or
     * metadata. It must return this class so that the copies still implement TornevelService[F].
     */
    override def build(channel: Channel, options: _root_.io.grpc.CallOptions): Client[F] = new Client[F](channel, options)
    
    /**
     * Each unary method passes its input with the shared descriptor, the stub's channel and its
     * options to mu's unary call. The resulting F yields the single decoded response.
     */
    def establishGraph(input: com.tornevel.protocol.GraphInfo): F[com.tornevel.protocol.Status] = _root_.higherkindness.mu.rpc.internal.client.calls.unary[F, com.tornevel.protocol.GraphInfo, com.tornevel.protocol.Status](input, TornevelService.establishGraphMethodDescriptor, channel, options)
    
    def connectToGraph(input: com.tornevel.protocol.GraphInfo): F[com.google.protobuf.empty.Empty] = _root_.higherkindness.mu.rpc.internal.client.calls.unary[F, com.tornevel.protocol.GraphInfo, com.google.protobuf.empty.Empty](input, TornevelService.connectToGraphMethodDescriptor, channel, options)
    
    /**
     * Uses the fs2 streaming call, matching the SERVER_STREAMING descriptor. The outer F gives
     * back a Stream whose elements are the server's QueryUpdateMessage responses.
     */
    def submitQuery(input: com.tornevel.protocol.Query): F[_root_.fs2.Stream[F, com.tornevel.protocol.QueryUpdateMessage]] = 
      _root_.higherkindness.mu.rpc.internal.client.fs2.calls.serverStreaming[F, com.tornevel.protocol.Query, com.tornevel.protocol.QueryUpdateMessage](input, TornevelService.submitQueryMethodDescriptor, channel, options)
    
    def submitSource(input: com.tornevel.protocol.IngestData): F[com.tornevel.protocol.Status] = _root_.higherkindness.mu.rpc.internal.client.calls.unary[F, com.tornevel.protocol.IngestData, com.tornevel.protocol.Status](input, TornevelService.submitSourceMethodDescriptor, channel, options)
    
    def disconnect(input: com.tornevel.protocol.GraphInfo): F[com.tornevel.protocol.Status] = _root_.higherkindness.mu.rpc.internal.client.calls.unary[F, com.tornevel.protocol.GraphInfo, com.tornevel.protocol.Status](input, TornevelService.disconnectMethodDescriptor, channel, options)
    
    def destroyGraph(input: com.tornevel.protocol.DestroyGraph): F[com.tornevel.protocol.Status] = _root_.higherkindness.mu.rpc.internal.client.calls.unary[F, com.tornevel.protocol.DestroyGraph, com.tornevel.protocol.Status](input, TornevelService.destroyGraphMethodDescriptor, channel, options)
    
    /**
     * OptionalId is returned as the server sent it, and this method does not inspect it.
     */
    def getNextAvailableId(input: com.tornevel.protocol.IdPool): F[com.tornevel.protocol.OptionalId] = _root_.higherkindness.mu.rpc.internal.client.calls.unary[F, com.tornevel.protocol.IdPool, com.tornevel.protocol.OptionalId](input, TornevelService.getNextAvailableIdMethodDescriptor, channel, options)
    
    /**
     * Last of the unary methods. All seven unary methods differ only in their message types and
     * descriptor.
     */
    def processUpdate(input: com.tornevel.protocol.GraphUpdate): F[com.tornevel.protocol.Status] = _root_.higherkindness.mu.rpc.internal.client.calls.unary[F, com.tornevel.protocol.GraphUpdate, com.tornevel.protocol.Status](input, TornevelService.processUpdateMethodDescriptor, channel, options)
    
  }

/**
 * Acquire builds a ManagedChannel from channelFor and the config list, which defaults to plaintext
 * (no TLS). Release calls shutdown, with its returned channel discarded by void. The client is
 * created only after the channel exists.
 */
def client[F[_]](
  channelFor: _root_.higherkindness.mu.rpc.ChannelFor,
  channelConfigList: List[_root_.higherkindness.mu.rpc.channel.ManagedChannelConfig] = List(_root_.higherkindness.mu.rpc.channel.UsePlaintext()),
  options: _root_.io.grpc.CallOptions = _root_.io.grpc.CallOptions.DEFAULT
)(implicit CE: Async[F]): Resource[F, TornevelService[F]] =
  // shutdown, not shutdownNow, is used on release, so gRPC lets calls still in flight finish while
  // refusing new ones.
  Resource.make(new _root_.higherkindness.mu.rpc.channel.ManagedChannelInterpreter[F](channelFor, channelConfigList).build)(channel => CE.void(CE.delay(channel.shutdown())))
    .evalMap(ch => CE.delay(new Client[F](ch, options)))

/**
 * The channel effect runs as the acquire step, so this Resource takes ownership and shuts the
 * channel down on release. Do not shut it down elsewhere too.
 */
def clientFromChannel[F[_]](
  channel: F[ManagedChannel],
  options: _root_.io.grpc.CallOptions = _root_.io.grpc.CallOptions.DEFAULT
)(implicit CE: Async[F]): Resource[F, TornevelService[F]] =
  // If the channel effect fails, no release runs and no client is created.
  Resource.make(channel)(channel => CE.void(CE.delay(channel.shutdown())))
    .evalMap(ch => CE.delay(new Client[F](ch, options)))

/**
 * Builds the channel immediately through the dispatcher and returns a bare client with no release
 * step. The caller must shut the channel down, and the dispatcher must still be open when this is
 * called.
 */
def unsafeClient[F[_]](
  channelFor: _root_.higherkindness.mu.rpc.ChannelFor,
  channelConfigList: List[_root_.higherkindness.mu.rpc.channel.ManagedChannelConfig] = List(_root_.higherkindness.mu.rpc.channel.UsePlaintext()),
  disp: Dispatcher[F],
  options: _root_.io.grpc.CallOptions = _root_.io.grpc.CallOptions.DEFAULT
)(implicit CE: Async[F]): TornevelService[F] = {
  // unsafeBuild runs the channel construction through disp right here, instead of sequencing it
  // inside F.
  val managedChannel = new _root_.higherkindness.mu.rpc.channel.ManagedChannelInterpreter[F](channelFor, channelConfigList).unsafeBuild(disp)
  // The ManagedChannel is referenced only by the client, so the caller cannot reach it to shut it
  // down.
  new Client[F](managedChannel, options)
}

/**
 * Wraps a plain Channel, which has no shutdown method. The lifetime of the underlying channel
 * stays with whoever created it.
 */
def unsafeClientFromChannel[F[_]](channel: Channel, options: _root_.io.grpc.CallOptions = _root_.io.grpc.CallOptions.DEFAULT)(implicit CE: Async[F]): TornevelService[F] =
  new Client[F](channel, options)

  // A stub whose methods return Kleisli[F, Context, *]. A call is made only when the Kleisli is
  // run with a Context, which the implicit ClientContext turns into per-call setup.
  class ContextClient[F[_], Context](
    channel: Channel,
    options: _root_.io.grpc.CallOptions = _root_.io.grpc.CallOptions.DEFAULT
  )(implicit
    CE: Async[F],
    clientContext: ClientContext[F, Context]
  ) extends _root_.io.grpc.stub.AbstractStub[ContextClient[F, Context]](channel, options) with TornevelService[Kleisli[F, Context, *]]{

    /**
     * Mirrors Client.build, so that AbstractStub copies keep the Context type and still implement
     * the Kleisli algebra.
     */
    override def build(channel: Channel, options: _root_.io.grpc.CallOptions): ContextClient[F, Context] = new ContextClient[F, Context](channel, options)
    
    /**
     * contextUnary returns a Kleisli. Running it with, say, a Context value c uses the
     * ClientContext for c and then performs the same unary call as Client.
     */
    def establishGraph(input: com.tornevel.protocol.GraphInfo): Kleisli[F, Context, com.tornevel.protocol.Status] = _root_.higherkindness.mu.rpc.internal.client.calls.contextUnary[F, Context, com.tornevel.protocol.GraphInfo, com.tornevel.protocol.Status](input, TornevelService.establishGraphMethodDescriptor, channel, options)
    
    def connectToGraph(input: com.tornevel.protocol.GraphInfo): Kleisli[F, Context, com.google.protobuf.empty.Empty] = _root_.higherkindness.mu.rpc.internal.client.calls.contextUnary[F, Context, com.tornevel.protocol.GraphInfo, com.google.protobuf.empty.Empty](input, TornevelService.connectToGraphMethodDescriptor, channel, options)
    
    /**
     * The stream itself runs in Kleisli[F, Context, *], so consuming it also needs a Context
     * supplied, not only obtaining it.
     */
    def submitQuery(input: com.tornevel.protocol.Query): Kleisli[F, Context, _root_.fs2.Stream[Kleisli[F, Context, *], com.tornevel.protocol.QueryUpdateMessage]] = 
      _root_.higherkindness.mu.rpc.internal.client.fs2.calls.contextServerStreaming[F, Context, com.tornevel.protocol.Query, com.tornevel.protocol.QueryUpdateMessage](input, TornevelService.submitQueryMethodDescriptor, channel, options)
    
    def submitSource(input: com.tornevel.protocol.IngestData): Kleisli[F, Context, com.tornevel.protocol.Status] = _root_.higherkindness.mu.rpc.internal.client.calls.contextUnary[F, Context, com.tornevel.protocol.IngestData, com.tornevel.protocol.Status](input, TornevelService.submitSourceMethodDescriptor, channel, options)
    
    def disconnect(input: com.tornevel.protocol.GraphInfo): Kleisli[F, Context, com.tornevel.protocol.Status] = _root_.higherkindness.mu.rpc.internal.client.calls.contextUnary[F, Context, com.tornevel.protocol.GraphInfo, com.tornevel.protocol.Status](input, TornevelService.disconnectMethodDescriptor, channel, options)
    
    def destroyGraph(input: com.tornevel.protocol.DestroyGraph): Kleisli[F, Context, com.tornevel.protocol.Status] = _root_.higherkindness.mu.rpc.internal.client.calls.contextUnary[F, Context, com.tornevel.protocol.DestroyGraph, com.tornevel.protocol.Status](input, TornevelService.destroyGraphMethodDescriptor, channel, options)
    
    def getNextAvailableId(input: com.tornevel.protocol.IdPool): Kleisli[F, Context, com.tornevel.protocol.OptionalId] = _root_.higherkindness.mu.rpc.internal.client.calls.contextUnary[F, Context, com.tornevel.protocol.IdPool, com.tornevel.protocol.OptionalId](input, TornevelService.getNextAvailableIdMethodDescriptor, channel, options)
    
    def processUpdate(input: com.tornevel.protocol.GraphUpdate): Kleisli[F, Context, com.tornevel.protocol.Status] = _root_.higherkindness.mu.rpc.internal.client.calls.contextUnary[F, Context, com.tornevel.protocol.GraphUpdate, com.tornevel.protocol.Status](input, TornevelService.processUpdateMethodDescriptor, channel, options)
    
  }

/**
 * Same lifecycle as client (plaintext default, shutdown on release), but it yields a
 * ContextClient, so an implicit ClientContext must be in scope.
 */
def contextClient[F[_], Context](
  channelFor: _root_.higherkindness.mu.rpc.ChannelFor,
  channelConfigList: List[_root_.higherkindness.mu.rpc.channel.ManagedChannelConfig] = List(_root_.higherkindness.mu.rpc.channel.UsePlaintext()),
  options: _root_.io.grpc.CallOptions = _root_.io.grpc.CallOptions.DEFAULT
)(implicit CE: Async[F], clientContext: ClientContext[F, Context]): Resource[F, TornevelService[Kleisli[F, Context, *]]] =
  Resource.make(new _root_.higherkindness.mu.rpc.channel.ManagedChannelInterpreter[F](channelFor, channelConfigList).build)(channel => CE.void(CE.delay(channel.shutdown())))
    .evalMap(ch => CE.delay(new ContextClient[F, Context](ch, options)))

/**
 * Takes ownership of the given channel effect exactly as clientFromChannel does, and shuts the
 * channel down on release.
 */
def contextClientFromChannel[F[_], Context](
  channel: F[ManagedChannel],
  options: _root_.io.grpc.CallOptions = _root_.io.grpc.CallOptions.DEFAULT
)(implicit CE: Async[F], clientContext: ClientContext[F, Context]): Resource[F, TornevelService[Kleisli[F, Context, *]]] =
  Resource.make(channel)(channel => CE.void(CE.delay(channel.shutdown())))
    .evalMap(ch => CE.delay(new ContextClient[F, Context](ch, options)))

/**
 * Context counterpart of unsafeClient. The channel is built right away through disp, and the
 * caller must shut it down.
 */
def unsafeContextClient[F[_], Context](
  channelFor: _root_.higherkindness.mu.rpc.ChannelFor,
  channelConfigList: List[_root_.higherkindness.mu.rpc.channel.ManagedChannelConfig] = List(_root_.higherkindness.mu.rpc.channel.UsePlaintext()),
  disp: Dispatcher[F],
  options: _root_.io.grpc.CallOptions = _root_.io.grpc.CallOptions.DEFAULT
)(implicit CE: Async[F], clientContext: ClientContext[F, Context]): TornevelService[Kleisli[F, Context, *]] = {
  val managedChannel = new _root_.higherkindness.mu.rpc.channel.ManagedChannelInterpreter[F](channelFor, channelConfigList).unsafeBuild(disp)
  new ContextClient[F, Context](managedChannel, options)
}

/**
 * No channel is built or owned. The given Channel is wrapped as it is, and the only thing added is
 * Context handling.
 */
def unsafeContextClientFromChannel[F[_], Context](channel: Channel, options: _root_.io.grpc.CallOptions = _root_.io.grpc.CallOptions.DEFAULT)(implicit CE: Async[F], clientContext: ClientContext[F, Context]): TornevelService[Kleisli[F, Context, *]] =
  new ContextClient[F, Context](channel, options)

}
