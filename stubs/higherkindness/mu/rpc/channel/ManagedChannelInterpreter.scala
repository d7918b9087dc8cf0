// Stand-in for the gRPC runtime layer (mu-rpc), which no reachable registry serves: written from
// this library's calls, on grpc-java.
package higherkindness.mu.rpc.channel

import cats.effect.Sync
import cats.effect.std.Dispatcher
import higherkindness.mu.rpc.{ChannelFor, ChannelForAddress}
import io.grpc.{ManagedChannel, ManagedChannelBuilder}

/** A setting applied to the channel builder. */
sealed trait ManagedChannelConfig

/** The channel talks plaintext, without TLS. */
final case class UsePlaintext() extends ManagedChannelConfig

/** Builds a channel to channelFor with every config applied. */
class ManagedChannelInterpreter[F[_]](channelFor: ChannelFor, configs: List[ManagedChannelConfig])(
    implicit F: Sync[F]
) {

  def build: F[ManagedChannel] = F.delay {
    val builder: ManagedChannelBuilder[_] = channelFor match {
      case ChannelForAddress(host, port) => ManagedChannelBuilder.forAddress(host, port)
    }
    configs
      .foldLeft(builder) { case (configured, UsePlaintext()) => configured.usePlaintext() }
      .build()
  }

  def unsafeBuild(disp: Dispatcher[F]): ManagedChannel = disp.unsafeRunSync(build)
}
