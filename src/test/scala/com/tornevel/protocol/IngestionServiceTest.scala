/*
 * Tests the IngestionService bindings and clients end to end against a loopback server from
 * Served. A logging implementation is served, each method is called through a client, and both the
 * answers and the log are compared with what is expected. Separate tests cover the plain and
 * Context forms, which bindings gzip their responses, and whether each way of getting a client
 * closes its channel.
 */
package com.tornevel.protocol

import cats.{Applicative, Functor}
import cats.data.Kleisli
import cats.effect.IO
import cats.syntax.all._
import com.google.protobuf.ByteString
import com.tornevel.protocol.Served._
import higherkindness.mu.rpc.protocol.Gzip
import io.grpc.Channel
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** An implementation whose answers follow from each request; every call is logged. */
class RecordingIngestion[F[_]: Functor](log: String => F[Unit]) extends IngestionService[F] {
  /**
   * Each Status depends on the request, so a wrong or dropped field shows up in the answer. A
   * graphId of "g" gives true here but false in destroyGraph.
   */
  def establishGraph(req: GraphInfo): F[Status] = log("establishGraph").as(Status(req.graphId == "g"))
  def destroyGraph(req: GraphInfo): F[Status] = log("destroyGraph").as(Status(req.graphId != "g"))
  /**
   * Answers true only when the payload has bytes.
   */
  def ingestData(req: IngestData): F[Status] = log("ingestData").as(Status(!req.payload.isEmpty))
}

class IngestionServiceTest {
  private val names = List("establishGraph", "destroyGraph", "ingestData")

  /**
   * sequence runs the three calls one after another in list order. This is the order that names
   * expects the log to hold.
   */
  private def callAll[F[_]: Applicative](service: IngestionService[F]): F[List[Status]] =
    List(
      service.establishGraph(GraphInfo("g")),
      service.destroyGraph(GraphInfo("g")),
      service.ingestData(IngestData("g", ByteString.copyFromUtf8("a b")))
    ).sequence

  /**
   * These are the answers RecordingIngestion gives to callAll's requests: "g" establishes, "g"
   * does not destroy, and "a b" is non-empty.
   */
  private val expected = List(Status(true), Status(false), Status(true))

  private def plain(algebra: IngestionService[IO]) = IngestionService.bindService[IO](IO.asyncForIO, algebra)

  @Test def plainClientGetsEachAnswerOfTheImplementation(): Unit =
    // log.plain records bare method names, so the log must equal names exactly.
    served(log => plain(new RecordingIngestion[IO](log.plain)), IngestionService.client[IO](_)) { (log, client) =>
      callAll(client).map(assertEquals(expected, _)) >> log.expect(names: _*)
    }

  @Test def contextReachesTheImplementation(): Unit =
    served(
      log => IngestionService.bindContextService[IO, String](IO.asyncForIO, serverContext, new RecordingIngestion(log.context)),
      IngestionService.contextClient[IO, String](_)
    ) { (log, client) =>
      // The client sends "c" in the header, and serverContext turns it into "method:c". Each
      // logged entry therefore reads, for example, establishGraph@establishGraph:c.
      callAll(client).run("c").map(assertEquals(expected, _)) >> log.expectIn("c")(names: _*)
    }

  @Test def gzipBindingsCompressResponsesAndTheOthersDoNot(): Unit = {
    val algebra = new RecordingIngestion[IO](quiet)
    val inContext = new RecordingIngestion[Kleisli[IO, String, *]](quietInContext)
    // An empty IngestData is enough here, because only the grpc-encoding header of the response is
    // checked.
    def plainCall(channel: Channel) = IngestionService.unsafeClientFromChannel[IO](channel).ingestData(IngestData())
    def contextCall(channel: Channel) =
      IngestionService.unsafeContextClientFromChannel[IO, String](channel).ingestData(IngestData()).run("c")
    checkEncodings(
      (IngestionService._bindService[IO](Gzip)(IO.asyncForIO, algebra), plainCall, "gzip"),
      (plain(algebra), plainCall, "identity"),
      (IngestionService._bindContextService[IO, String](Gzip)(IO.asyncForIO, serverContext, inContext), contextCall, "gzip"),
      (IngestionService.bindContextService[IO, String](IO.asyncForIO, serverContext, inContext), contextCall, "identity")
    )
  }

  @Test def clientLifetimes(): Unit = {
    // One plain binding serves both the plain and the Context checks. works requires
    // establishGraph("g") to answer Status(true).
    val served = plain(new RecordingIngestion[IO](quiet))
    val works = (answer: Status) => assertTrue(answer.success)
    checkLifetimes[IngestionService[IO]](served)(
      IngestionService.client[IO](_),
      IngestionService.clientFromChannel[IO](_),
      (address, disp) => IngestionService.unsafeClient[IO](address, disp = disp),
      IngestionService.unsafeClientFromChannel[IO](_)
    )(_.establishGraph(GraphInfo("g")).map(works))
    checkLifetimes[IngestionService[Kleisli[IO, String, *]]](served)(
      IngestionService.contextClient[IO, String](_),
      IngestionService.contextClientFromChannel[IO, String](_),
      (address, disp) => IngestionService.unsafeContextClient[IO, String](address, disp = disp),
      IngestionService.unsafeContextClientFromChannel[IO, String](_)
    )(_.establishGraph(GraphInfo("g")).run("c").map(works))
  }
}
