// Stand-in for the gRPC runtime layer (mu-rpc), which no reachable registry serves: written from
// this library's calls, on grpc-java.
package higherkindness.mu.rpc.internal.server.fs2

import _root_.fs2.Stream
import _root_.fs2.concurrent.SignallingRef
import cats.data.Kleisli
import cats.effect.Async
import cats.effect.std.Dispatcher
import cats.syntax.all._
import higherkindness.mu.rpc.internal.context.ServerContext
import higherkindness.mu.rpc.internal.server.{handlers => unaryHandlers}
import higherkindness.mu.rpc.protocol.CompressionType
import io.grpc.{Metadata, MethodDescriptor, ServerCallHandler}
import io.grpc.stub.{ServerCallStreamObserver, ServerCalls}

object handlers {

  /**
   * Sends every element of the stream that f gives, each once the call is ready for it, then
   * completes the call; an error in f or in the stream closes the call with that error.
   */
  def serverStreaming[F[_], Req, Res](
      f: (Req, Metadata) => F[Stream[F, Res]],
      disp: Dispatcher[F],
      compressionType: CompressionType
  )(implicit F: Async[F]): ServerCallHandler[Req, Res] =
    unaryHandlers.withHeaders { headers =>
      ServerCalls.asyncServerStreamingCall[Req, Res] { (request, observer) =>
        val responses = observer.asInstanceOf[ServerCallStreamObserver[Res]]
        val readiness = disp.unsafeRunSync(SignallingRef[F, Long](0L))
        responses.setOnReadyHandler(() => disp.unsafeRunAndForget(readiness.update(_ + 1)))
        unaryHandlers.respond(disp, compressionType, observer)(
          f(request, headers)
            .flatMap(_.foreach(res => readiness.waitUntil(_ => responses.isReady) >> F.delay(observer.onNext(res))).compile.drain)
        )
      }
    }

  /** As serverStreaming, with the call and each element run in the Context of the call. */
  def contextServerStreaming[F[_], C, Req, Res](
      f: Req => Kleisli[F, C, Stream[Kleisli[F, C, *], Res]],
      descriptor: MethodDescriptor[Req, Res],
      disp: Dispatcher[F],
      compressionType: CompressionType
  )(implicit F: Async[F], serverContext: ServerContext[F, C]): ServerCallHandler[Req, Res] =
    serverStreaming[F, Req, Res](
      (request, headers) =>
        serverContext(descriptor, headers).flatMap { context =>
          f(request).run(context).map(_.translate(Kleisli.applyK[F, C](context)))
        },
      disp,
      compressionType
    )
}
