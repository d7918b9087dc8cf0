// Stand-in for the gRPC runtime layer (mu-rpc), which no reachable registry serves: written from
// this library's calls, on grpc-java.
package higherkindness.mu.rpc.internal.server

import cats.data.Kleisli
import cats.effect.Async
import cats.effect.std.Dispatcher
import cats.syntax.all._
import higherkindness.mu.rpc.internal.context.ServerContext
import higherkindness.mu.rpc.protocol.{CompressionType, Gzip, Identity}
import io.grpc.{Metadata, MethodDescriptor, ServerCallHandler}
import io.grpc.stub.{ServerCallStreamObserver, ServerCalls, StreamObserver}

object handlers {

  /** Answers each call with the response of f, or with f's error as the call's status. */
  def unary[F[_], Req, Res](f: Req => F[Res], compressionType: CompressionType, disp: Dispatcher[F])(
      implicit F: Async[F]
  ): ServerCallHandler[Req, Res] =
    ServerCalls.asyncUnaryCall[Req, Res] { (request, observer) =>
      respond(disp, compressionType, observer)(f(request).flatMap(res => F.delay(observer.onNext(res))))
    }

  /** As unary, with f run in the Context that serverContext builds for the call. */
  def contextUnary[F[_], C, Req, Res](
      f: Req => Kleisli[F, C, Res],
      descriptor: MethodDescriptor[Req, Res],
      compressionType: CompressionType,
      disp: Dispatcher[F]
  )(implicit F: Async[F], serverContext: ServerContext[F, C]): ServerCallHandler[Req, Res] =
    withHeaders { headers =>
      unary[F, Req, Res](
        request => serverContext(descriptor, headers).flatMap(f(request).run),
        compressionType,
        disp
      )
    }

  /** A handler made anew for each call from that call's headers. */
  private[server] def withHeaders[Req, Res](
      handler: Metadata => ServerCallHandler[Req, Res]
  ): ServerCallHandler[Req, Res] =
    (call, headers) => handler(headers).startCall(call, headers)

  /**
   * Runs send through disp, then completes the call, or closes it with send's error. A call that
   * the client cancels cancels send.
   */
  private[server] def respond[F[_], Res](
      disp: Dispatcher[F],
      compressionType: CompressionType,
      observer: StreamObserver[Res]
  )(send: F[Unit])(implicit F: Async[F]): Unit = {
    val responses = observer.asInstanceOf[ServerCallStreamObserver[Res]]
    compressionType match {
      case Gzip     => responses.setCompression("gzip")
      case Identity => ()
    }
    val cancel = disp.unsafeRunCancelable(
      send.attempt.flatMap(result => F.delay(result.fold(responses.onError, _ => responses.onCompleted())))
    )
    responses.setOnCancelHandler(() => cancel())
  }
}
