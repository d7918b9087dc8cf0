// Stand-in for the gRPC runtime layer (mu-rpc), which no reachable registry serves: written from
// this library's calls, on grpc-java.
package higherkindness.mu.rpc.internal.client.fs2

import _root_.fs2.Stream
import cats.data.Kleisli
import cats.effect.Async
import cats.effect.std.unsafe.UnboundedQueue
import cats.syntax.all._
import higherkindness.mu.rpc.internal.client.{calls => unaryCalls}
import higherkindness.mu.rpc.internal.context.ClientContext
import io.grpc.{CallOptions, Channel, MethodDescriptor}
import io.grpc.stub.{ClientCallStreamObserver, ClientCalls, ClientResponseObserver}

object calls {

  /**
   * Opens the call; the stream gives the responses as it is pulled, then ends, or raises the
   * call's status error. A stream left before its end, even while it waits, cancels the call.
   */
  def serverStreaming[F[_], Req, Res](
      request: Req,
      descriptor: MethodDescriptor[Req, Res],
      channel: Channel,
      options: CallOptions
  )(implicit F: Async[F]): F[Stream[F, Res]] =
    UnboundedQueue[F, Option[Either[Throwable, Res]]].flatMap { responses =>
      F.delay {
        val call = channel.newCall(descriptor, options)
        ClientCalls.asyncServerStreamingCall(call, request, new ClientResponseObserver[Req, Res] {
          def beforeStart(requests: ClientCallStreamObserver[Req]): Unit = requests.disableAutoRequestWithInitial(1)
          def onNext(response: Res): Unit = responses.unsafeOffer(Some(Right(response)))
          def onError(error: Throwable): Unit = responses.unsafeOffer(Some(Left(error)))
          def onCompleted(): Unit = responses.unsafeOffer(None)
        })
        Stream
          .repeatEval(responses.take)
          .unNoneTerminate
          .rethrow
          .evalTap(_ => F.delay(call.request(1)))
          .onFinalize(F.delay(call.cancel("stream left by the client", null)))
      }
    }

  /** As serverStreaming, with the headers that clientContext makes of the Context sent along. */
  def contextServerStreaming[F[_], C, Req, Res](
      request: Req,
      descriptor: MethodDescriptor[Req, Res],
      channel: Channel,
      options: CallOptions
  )(implicit F: Async[F], clientContext: ClientContext[F, C]): Kleisli[F, C, Stream[Kleisli[F, C, *], Res]] =
    Kleisli { context =>
      clientContext(context)
        .flatMap(headers => serverStreaming(request, descriptor, unaryCalls.withHeaders(channel, headers), options))
        .map(_.translate(Kleisli.liftK[F, C]))
    }
}
