/*
 * Declares a gRPC service with four single-response calls and one server-streaming call over an
 * effect type F, and wires it to both servers and clients through mu-rpc. Five method descriptors
 * fix each call's wire name, call type and protobuf marshallers. The server binders pair each
 * descriptor with a handler that runs an implicit implementation of the trait, and the client
 * stubs send requests through the same descriptors, so both sides agree only while they share
 * these values. Each side has a plain form and a context form in which the algebra runs in
 * Kleisli[F, Context, *]. Resource-returning clients shut their channel down on release; the
 * unsafe variants leave the channel's lifetime to the caller.
 */
package com.tornevel.protocol

import _root_.cats.data.Kleisli
import _root_.cats.effect.Async
import _root_.cats.effect.Resource
import _root_.cats.effect.std.Dispatcher
import com.google.protobuf.empty.Empty
import higherkindness.mu.rpc.ChannelFor
import higherkindness.mu.rpc.channel.ManagedChannelConfig
import higherkindness.mu.rpc.channel.ManagedChannelInterpreter
import higherkindness.mu.rpc.channel.UsePlaintext
import higherkindness.mu.rpc.internal.client.calls
import higherkindness.mu.rpc.internal.context.ClientContext
import higherkindness.mu.rpc.internal.context.ServerContext
import higherkindness.mu.rpc.internal.encoders.spb.scalapbGeneratedMessageMarshaller
import higherkindness.mu.rpc.internal.server.fs2.handlers.contextServerStreaming
import higherkindness.mu.rpc.internal.server.fs2.handlers.serverStreaming
import higherkindness.mu.rpc.internal.server.handlers
import higherkindness.mu.rpc.internal.service.GRPCServiceDefBuilder
import higherkindness.mu.rpc.protocol.CompressionType
import higherkindness.mu.rpc.protocol.Identity
import _root_.io.grpc.CallOptions
import _root_.io.grpc.Channel
import _root_.io.grpc.ManagedChannel
import _root_.io.grpc.Metadata
import _root_.io.grpc.MethodDescriptor
import _root_.io.grpc.ServerServiceDefinition
import _root_.io.grpc.stub.AbstractStub

/**
 * The algebra shared by both sides: server binders take an implementation as an implicit, and
 * Client and ContextClient implement it by forwarding each method over a channel.
 */
trait QueryService[F[_]] {

  def establishGraph(req: GraphInfo): F[Status]

  def destroyGraph(req: GraphInfo): F[Status]

  def startIngestion(req: StartIngestion): F[Empty]

  def endIngestion(req: EndIngestion): F[Empty]

  /**
   * The outer F only sets the call up and yields the stream; no QueryUpdateMessage arrives until
   * the caller runs that stream, which can emit zero or many messages.
   */
  def submitQuery(req: Query): F[fs2.Stream[F, QueryUpdateMessage]]

}

object QueryService {

  /**
   * Both sides resolve calls by the full name "com.tornevel.QueryService/establishGraph", so
   * renaming the service or a method breaks every existing client or server. The same holds for
   * the other four descriptors.
   */
  val establishGraphMethodDescriptor: _root_.io.grpc.MethodDescriptor[GraphInfo, Status] =
    _root_.io.grpc.MethodDescriptor
      .newBuilder(
        scalapbGeneratedMessageMarshaller[GraphInfo],
        scalapbGeneratedMessageMarshaller[Status]
      )
      .setType(_root_.io.grpc.MethodDescriptor.MethodType.UNARY)
      .setFullMethodName(
        _root_.io.grpc.MethodDescriptor.generateFullMethodName(
          "com.tornevel.QueryService",
          "establishGraph"
        )
      )
      .build()

  /**
   * Request and response types match establishGraph exactly, so the compiler cannot catch the two
   * descriptors being swapped; only the method name string tells them apart.
   */
  val destroyGraphMethodDescriptor: _root_.io.grpc.MethodDescriptor[GraphInfo, Status] =
    _root_.io.grpc.MethodDescriptor
      .newBuilder(
        scalapbGeneratedMessageMarshaller[GraphInfo],
        scalapbGeneratedMessageMarshaller[Status]
      )
      .setType(_root_.io.grpc.MethodDescriptor.MethodType.UNARY)
      .setFullMethodName(
        _root_.io.grpc.MethodDescriptor.generateFullMethodName(
          "com.tornevel.QueryService",
          "destroyGraph"
        )
      )
      .build()

  /**
   * Empty is the standard protobuf message with no fields, so a caller of startIngestion or
   * endIngestion learns only whether the call succeeded.
   */
  val startIngestionMethodDescriptor: _root_.io.grpc.MethodDescriptor[StartIngestion, Empty] =
    _root_.io.grpc.MethodDescriptor
      .newBuilder(
        scalapbGeneratedMessageMarshaller[StartIngestion],
        scalapbGeneratedMessageMarshaller[Empty]
      )
      .setType(_root_.io.grpc.MethodDescriptor.MethodType.UNARY)
      .setFullMethodName(
        _root_.io.grpc.MethodDescriptor.generateFullMethodName(
          "com.tornevel.QueryService",
          "startIngestion"
        )
      )
      .build()

  val endIngestionMethodDescriptor: _root_.io.grpc.MethodDescriptor[EndIngestion, Empty] =
    _root_.io.grpc.MethodDescriptor
      .newBuilder(
        scalapbGeneratedMessageMarshaller[EndIngestion],
        scalapbGeneratedMessageMarshaller[Empty]
      )
      .setType(_root_.io.grpc.MethodDescriptor.MethodType.UNARY)
      .setFullMethodName(
        _root_.io.grpc.MethodDescriptor.generateFullMethodName(
          "com.tornevel.QueryService",
          "endIngestion"
        )
      )
      .build()

  /**
   * SERVER_STREAMING means one Query in and any number of QueryUpdateMessage values out; this type
   * has to agree with the serverStreaming handler and the fs2 streaming client call used below for
   * the same descriptor.
   */
  val submitQueryMethodDescriptor: _root_.io.grpc.MethodDescriptor[Query, QueryUpdateMessage] =
    _root_.io.grpc.MethodDescriptor
      .newBuilder(
        scalapbGeneratedMessageMarshaller[Query],
        scalapbGeneratedMessageMarshaller[QueryUpdateMessage]
      )
      .setType(_root_.io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
      .setFullMethodName(
        _root_.io.grpc.MethodDescriptor
          .generateFullMethodName("com.tornevel.QueryService", "submitQuery")
      )
      .build()

  /**
   * Allocates a Dispatcher first and builds the service definition inside it; the handlers use
   * that dispatcher to run F effects from gRPC's non-effectful callbacks. The dispatcher lives
   * only as long as the returned Resource, so the definition must not keep serving after release.
   * compressionType is passed to every one of the five handlers.
   */
  def _bindService[F[_]](
      compressionType: CompressionType
  )(implicit CE: Async[F], algebra: QueryService[F]): Resource[F, ServerServiceDefinition] =
    Dispatcher[F]
      .evalMap { disp =>
        // The service name here has to equal the one inside each descriptor's full method name.
        // The streaming handler is given the request Metadata but drops it, so the plain algebra
        // never sees call headers. Note the argument order: serverStreaming takes the dispatcher
        // before compressionType, while handlers.unary takes compressionType first.
        GRPCServiceDefBuilder.build[F](
          "com.tornevel.QueryService",
          (
            establishGraphMethodDescriptor,
            handlers.unary[F, GraphInfo, Status](
              (req: GraphInfo) => algebra.establishGraph(req),
              compressionType,
              disp
            )
          ),
          (
            destroyGraphMethodDescriptor,
            handlers.unary[F, GraphInfo, Status](
              (req: GraphInfo) => algebra.destroyGraph(req),
              compressionType,
              disp
            )
          ),
          (
            startIngestionMethodDescriptor,
            handlers.unary[F, StartIngestion, Empty](
              (req: StartIngestion) => algebra.startIngestion(req),
              compressionType,
              disp
            )
          ),
          (
            endIngestionMethodDescriptor,
            handlers.unary[F, EndIngestion, Empty]((req: EndIngestion) => algebra.endIngestion(req), compressionType, disp)
          ),
          (
            submitQueryMethodDescriptor,
            serverStreaming[F, Query, QueryUpdateMessage](
              (req: Query, _: Metadata) => algebra.submitQuery(req),
              disp,
              compressionType
            )
          )
        )
      }

  /**
   * Identity selects no compression, so this is _bindService with uncompressed responses for all
   * five methods.
   */
  def bindService[F[_]](implicit CE: Async[F], algebra: QueryService[F]): Resource[F, ServerServiceDefinition] =
    _bindService[F](Identity)(CE, algebra)

  /**
   * Same wiring as _bindService, but the algebra runs in Kleisli and needs a Context per call.
   * Each handler is also handed its method descriptor alongside the ServerContext instance, which
   * is where that Context comes from before the Kleisli is run.
   */
  def _bindContextService[F[_], Context](
      compressionType: CompressionType
  )(implicit
      CE: Async[F],
      serverContext: ServerContext[F, Context],
      algebra: QueryService[Kleisli[F, Context, *]]
  ): Resource[F, ServerServiceDefinition] =
    Dispatcher[F]
      .evalMap { disp =>
        GRPCServiceDefBuilder.build[F](
          "com.tornevel.QueryService",
          (
            establishGraphMethodDescriptor,
            handlers.contextUnary[F, Context, GraphInfo, Status](
              (req: GraphInfo) => algebra.establishGraph(req),
              establishGraphMethodDescriptor,
              compressionType,
              disp
            )
          ),
          (
            destroyGraphMethodDescriptor,
            handlers.contextUnary[F, Context, GraphInfo, Status](
              (req: GraphInfo) => algebra.destroyGraph(req),
              destroyGraphMethodDescriptor,
              compressionType,
              disp
            )
          ),
          (
            startIngestionMethodDescriptor,
            handlers.contextUnary[F, Context, StartIngestion, Empty](
              (req: StartIngestion) => algebra.startIngestion(req),
              startIngestionMethodDescriptor,
              compressionType,
              disp
            )
          ),
          (
            endIngestionMethodDescriptor,
            handlers.contextUnary[F, Context, EndIngestion, Empty](
              (req: EndIngestion) => algebra.endIngestion(req),
              endIngestionMethodDescriptor,
              compressionType,
              disp
            )
          ),
          (
            submitQueryMethodDescriptor,
            contextServerStreaming[F, Context, Query, QueryUpdateMessage](
              (req: Query) => algebra.submitQuery(req),
              submitQueryMethodDescriptor,
              disp,
              compressionType
            )
          )
        )
      }

  /**
   * The uncompressed (Identity) form of _bindContextService.
   */
  def bindContextService[F[_], Context](implicit
      CE: Async[F],
      serverContext: ServerContext[F, Context],
      algebra: QueryService[Kleisli[F, Context, *]]
  ): Resource[F, ServerServiceDefinition] =
    _bindContextService[F, Context](Identity)(CE, serverContext, algebra)

  /**
   * The channel is built as the Resource's acquire step, so releasing the Resource calls shutdown
   * on it. The default config list is plaintext only; a caller wanting TLS or other settings must
   * pass a different list. Release returns once shutdown is requested and does not wait for the
   * channel to terminate.
   */
  def client[F[_]](
      channelFor: ChannelFor,
      channelConfigList: List[ManagedChannelConfig] = List(UsePlaintext()),
      options: CallOptions = CallOptions.DEFAULT
  )(implicit CE: Async[F]): Resource[F, QueryService[F]] =
    Resource
      .make(new ManagedChannelInterpreter[F](channelFor, channelConfigList).build)(channel =>
        CE.void(CE.delay(channel.shutdown()))
      )
      .evalMap(ch => CE.delay(new Client[F](ch, options)))

  /**
   * Takes ownership of whatever channel the given F produces: release shuts it down even if the
   * caller shares that channel with other stubs.
   */
  def clientFromChannel[F[_]](
      channel: F[ManagedChannel],
      options: CallOptions = CallOptions.DEFAULT
  )(implicit CE: Async[F]): Resource[F, QueryService[F]] =
    Resource
      .make(channel)(channel => CE.void(CE.delay(channel.shutdown())))
      .evalMap(ch => CE.delay(new Client[F](ch, options)))

  /**
   * Builds the channel at once through the supplied dispatcher, with nothing registered to shut it
   * down; the caller must shut the channel down and keep disp alive while the client is in use.
   */
  def unsafeClient[F[_]](
      channelFor: ChannelFor,
      channelConfigList: List[ManagedChannelConfig] = List(UsePlaintext()),
      disp: Dispatcher[F],
      options: CallOptions = CallOptions.DEFAULT
  )(implicit CE: Async[F]): QueryService[F] = {
    val managedChannel = new ManagedChannelInterpreter[F](channelFor, channelConfigList)
      .unsafeBuild(disp)
    new Client[F](managedChannel, options)
  }

  /**
   * Wraps an existing Channel with no Resource; since any Channel is accepted, not only a
   * ManagedChannel, shutdown stays entirely with the caller.
   */
  def unsafeClientFromChannel[F[_]](
      channel: Channel,
      options: CallOptions = CallOptions.DEFAULT
  )(implicit CE: Async[F]): QueryService[F] = new Client[F](channel, options)

  /**
   * Same channel lifecycle as client, but the returned algebra is in Kleisli, so the caller
   * supplies a Context each time a call is run.
   */
  def contextClient[F[_], Context](
      channelFor: ChannelFor,
      channelConfigList: List[ManagedChannelConfig] = List(UsePlaintext()),
      options: CallOptions = CallOptions.DEFAULT
  )(implicit
      CE: Async[F],
      clientContext: ClientContext[F, Context]
  ): Resource[F, QueryService[Kleisli[F, Context, *]]] =
    Resource
      .make(new ManagedChannelInterpreter[F](channelFor, channelConfigList).build)(channel =>
        CE.void(CE.delay(channel.shutdown()))
      )
      .evalMap(ch => CE.delay(new ContextClient[F, Context](ch, options)))

  /**
   * Context counterpart of clientFromChannel; the channel produced by the F is shut down on
   * release.
   */
  def contextClientFromChannel[F[_], Context](
      channel: F[ManagedChannel],
      options: CallOptions = CallOptions.DEFAULT
  )(implicit
      CE: Async[F],
      clientContext: ClientContext[F, Context]
  ): Resource[F, QueryService[Kleisli[F, Context, *]]] =
    Resource
      .make(channel)(channel => CE.void(CE.delay(channel.shutdown())))
      .evalMap(ch => CE.delay(new ContextClient[F, Context](ch, options)))

  /**
   * Context counterpart of unsafeClient; the channel is never shut down here, and disp must
   * outlive the client.
   */
  def unsafeContextClient[F[_], Context](
      channelFor: ChannelFor,
      channelConfigList: List[ManagedChannelConfig] = List(UsePlaintext()),
      disp: Dispatcher[F],
      options: CallOptions = CallOptions.DEFAULT
  )(implicit
      CE: Async[F],
      clientContext: ClientContext[F, Context]
  ): QueryService[Kleisli[F, Context, *]] = {
    val managedChannel = new ManagedChannelInterpreter[F](channelFor, channelConfigList)
      .unsafeBuild(disp)
    new ContextClient[F, Context](managedChannel, options)
  }

  /**
   * Context counterpart of unsafeClientFromChannel; no lifecycle handling at all.
   */
  def unsafeContextClientFromChannel[F[_], Context](
      channel: Channel,
      options: CallOptions = CallOptions.DEFAULT
  )(implicit
      CE: Async[F],
      clientContext: ClientContext[F, Context]
  ): QueryService[Kleisli[F, Context, *]] = new ContextClient[F, Context](channel, options)

  /**
   * Extends grpc-java's AbstractStub so its with-methods, such as deadline or interceptor changes,
   * return a new Client carrying the changed CallOptions; every call below sends on the
   * constructor's channel with the constructor's options.
   */
  class Client[F[_]](channel: Channel, options: CallOptions = CallOptions.DEFAULT)(implicit CE: Async[F])
      extends AbstractStub[Client[F]](channel, options) with QueryService[F] {

    /**
     * AbstractStub calls build to make each modified copy; returning a Client[F] here is what
     * keeps those copies typed as Client[F] and still implementing QueryService.
     */
    override def build(channel: Channel, options: CallOptions): Client[F] =
      new Client[F](channel, options)

    /**
     * The returned F only describes the call; each time it is run a separate request is sent, so
     * running it twice calls establishGraph twice on the server.
     */
    override def establishGraph(input: GraphInfo): F[Status] =
      calls.unary[F, GraphInfo, Status](
        input,
        QueryService.establishGraphMethodDescriptor,
        channel,
        options
      )

    /**
     * Same shape as establishGraph; only the descriptor differs.
     */
    override def destroyGraph(input: GraphInfo): F[Status] =
      calls.unary[F, GraphInfo, Status](
        input,
        QueryService.destroyGraphMethodDescriptor,
        channel,
        options
      )

    /**
     * Returns Empty, so a successful run carries no data back.
     */
    override def startIngestion(input: StartIngestion): F[Empty] =
      calls.unary[F, StartIngestion, Empty](
        input,
        QueryService.startIngestionMethodDescriptor,
        channel,
        options
      )

    override def endIngestion(input: EndIngestion): F[Empty] =
      calls.unary[F, EndIngestion, Empty](
        input,
        QueryService.endIngestionMethodDescriptor,
        channel,
        options
      )

    /**
     * Uses mu's fs2 client call rather than calls.unary, matching the SERVER_STREAMING type of
     * submitQueryMethodDescriptor; the outer F sets up the call and the stream delivers the
     * updates.
     */
    override def submitQuery(input: Query): F[fs2.Stream[F, QueryUpdateMessage]] =
      higherkindness.mu.rpc.internal.client.fs2.calls.serverStreaming[F, Query, QueryUpdateMessage](
        input,
        QueryService.submitQueryMethodDescriptor,
        channel,
        options
      )

  }

  /**
   * Mirror of Client whose methods return Kleisli[F, Context, *]; the implicit ClientContext is
   * what the context calls rely on to apply the supplied Context to each request.
   */
  class ContextClient[F[_], Context](channel: Channel, options: CallOptions = CallOptions.DEFAULT)(implicit
      CE: Async[F],
      clientContext: ClientContext[F, Context]
  ) extends AbstractStub[ContextClient[F, Context]](channel, options) with QueryService[Kleisli[F, Context, *]] {

    /**
     * Returns a ContextClient so AbstractStub copies keep the Context type and the ClientContext
     * instance.
     */
    override def build(channel: Channel, options: CallOptions): ContextClient[F, Context] =
      new ContextClient[F, Context](channel, options)

    /**
     * Nothing is sent until the Kleisli is run with a Context; each run sends one request.
     */
    override def establishGraph(input: GraphInfo): Kleisli[F, Context, Status] =
      calls.contextUnary[F, Context, GraphInfo, Status](
        input,
        QueryService.establishGraphMethodDescriptor,
        channel,
        options
      )

    override def destroyGraph(input: GraphInfo): Kleisli[F, Context, Status] =
      calls.contextUnary[F, Context, GraphInfo, Status](
        input,
        QueryService.destroyGraphMethodDescriptor,
        channel,
        options
      )

    override def startIngestion(input: StartIngestion): Kleisli[F, Context, Empty] =
      calls.contextUnary[F, Context, StartIngestion, Empty](
        input,
        QueryService.startIngestionMethodDescriptor,
        channel,
        options
      )

    override def endIngestion(input: EndIngestion): Kleisli[F, Context, Empty] =
      calls.contextUnary[F, Context, EndIngestion, Empty](
        input,
        QueryService.endIngestionMethodDescriptor,
        channel,
        options
      )

    /**
     * The stream itself is also in Kleisli, so consuming the updates needs the Context as well as
     * starting the call.
     */
    override def submitQuery(input: Query): Kleisli[F, Context, fs2.Stream[Kleisli[
            F,
            Context,
            *
          ], QueryUpdateMessage]] =
      higherkindness.mu.rpc.internal.client.fs2.calls
        .contextServerStreaming[F, Context, Query, QueryUpdateMessage](
          input,
          QueryService.submitQueryMethodDescriptor,
          channel,
          options
        )

  }

}
