// Stand-in for the gRPC runtime layer (mu-rpc), which no reachable registry serves: written from
// this library's calls, on grpc-java.
package higherkindness.mu.rpc.internal.client

import cats.data.Kleisli
import cats.effect.Async
import cats.syntax.all._
import higherkindness.mu.rpc.internal.context.ClientContext
import io.grpc.{CallOptions, Channel, ClientInterceptors, Metadata, MethodDescriptor}
import io.grpc.stub.{ClientCalls, MetadataUtils, StreamObserver}

object calls {

  /** Sends request and gives the response, or fails with the call's status error. */
  def unary[F[_], Req, Res](
      request: Req,
      descriptor: MethodDescriptor[Req, Res],
      channel: Channel,
      options: CallOptions
  )(implicit F: Async[F]): F[Res] =
    F.async { callback =>
      F.delay {
        val call = channel.newCall(descriptor, options)
        ClientCalls.asyncUnaryCall(
          call,
          request,
          new StreamObserver[Res] {
            def onNext(response: Res): Unit = callback(Right(response))
            def onError(error: Throwable): Unit = callback(Left(error))
            def onCompleted(): Unit = ()
          }
        )
        Some(F.delay(call.cancel("cancelled by the client", null)))
      }
    }

  /** As unary, with the headers that clientContext makes of the Context sent along. */
  def contextUnary[F[_], C, Req, Res](
      request: Req,
      descriptor: MethodDescriptor[Req, Res],
      channel: Channel,
      options: CallOptions
  )(implicit F: Async[F], clientContext: ClientContext[F, C]): Kleisli[F, C, Res] =
    Kleisli(context => clientContext(context).flatMap(headers => unary(request, descriptor, withHeaders(channel, headers), options)))

  /** The channel, with headers attached to every call made on it. */
  private[client] def withHeaders(channel: Channel, headers: Metadata): Channel =
    ClientInterceptors.intercept(channel, MetadataUtils.newAttachHeadersInterceptor(headers))
}
