// Stand-in for the gRPC runtime layer (mu-rpc), which no reachable registry serves: written from
// this library's calls, on grpc-java.
package higherkindness.mu.rpc.internal.context

import io.grpc.{Metadata, MethodDescriptor}

/** Given by the library's caller: turns the Context a client call runs with into its headers. */
trait ClientContext[F[_], C] {
  def apply(context: C): F[Metadata]
}

/** Given by the library's caller: builds the Context of an incoming call from its headers. */
trait ServerContext[F[_], C] {
  def apply[Req, Res](descriptor: MethodDescriptor[Req, Res], headers: Metadata): F[C]
}
