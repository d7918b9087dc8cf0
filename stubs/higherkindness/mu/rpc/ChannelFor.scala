// Stand-in for the gRPC runtime layer (mu-rpc), which no reachable registry serves: written from
// this library's calls, on grpc-java.
package higherkindness.mu.rpc

/** Where a client's channel connects to. */
sealed trait ChannelFor

final case class ChannelForAddress(host: String, port: Int) extends ChannelFor
