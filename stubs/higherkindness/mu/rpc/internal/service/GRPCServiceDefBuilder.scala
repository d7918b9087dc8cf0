// Stand-in for the gRPC runtime layer (mu-rpc), which no reachable registry serves: written from
// this library's calls, on grpc-java.
package higherkindness.mu.rpc.internal.service

import cats.effect.Sync
import io.grpc.{MethodDescriptor, ServerCallHandler, ServerServiceDefinition}

object GRPCServiceDefBuilder {

  /** A service definition that routes each descriptor's calls to the handler paired with it. */
  def build[F[_]](name: String, calls: (MethodDescriptor[_, _], ServerCallHandler[_, _])*)(
      implicit F: Sync[F]
  ): F[ServerServiceDefinition] = F.delay {
    calls
      .foldLeft(ServerServiceDefinition.builder(name)) { case (builder, (descriptor, handler)) =>
        builder.addMethod(
          descriptor.asInstanceOf[MethodDescriptor[Any, Any]],
          handler.asInstanceOf[ServerCallHandler[Any, Any]]
        )
      }
      .build()
  }
}
