// Stand-in for the gRPC runtime layer (mu-rpc), which no reachable registry serves: written from
// this library's calls, on grpc-java.
package higherkindness.mu.rpc.protocol

/** How a server compresses the responses of the methods it binds. */
sealed trait CompressionType

/** Responses are sent uncompressed. */
case object Identity extends CompressionType

/** Responses are sent gzip-compressed. */
case object Gzip extends CompressionType
