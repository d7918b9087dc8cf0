// Stand-in for the gRPC runtime layer (mu-rpc), which no reachable registry serves: written from
// this library's calls, on grpc-java.
package higherkindness.mu.rpc.internal.encoders

import io.grpc.MethodDescriptor.Marshaller
import scalapb.{GeneratedMessage, GeneratedMessageCompanion}

/** Marshallers for ScalaPB messages. */
object spb {

  implicit def scalapbGeneratedMessageMarshaller[A <: GeneratedMessage](
      implicit companion: GeneratedMessageCompanion[A]
  ): Marshaller[A] = new scalapb.grpc.Marshaller(companion)
}
