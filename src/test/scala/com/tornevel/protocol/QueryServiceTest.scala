/*
 * Tests the QueryService bindings and clients end to end against a loopback server from Served,
 * covering the server-streaming submitQuery as well as the unary calls. Answers a client gets are
 * compared with those of a local RecordingQuery. The log shows that each call, and each streamed
 * element, reached the served implementation in order. Other tests check which bindings gzip their
 * responses, for both a unary and a streaming call, and how each way of building a client treats
 * its channel.
 */
package com.tornevel.protocol

import cats.data.Kleisli
import cats.effect.{Concurrent, IO}
import cats.syntax.all._
import com.google.protobuf.ByteString
import com.google.protobuf.empty.Empty
import com.tornevel.protocol.Served._
import fs2.Stream
import higherkindness.mu.rpc.protocol.Gzip
import io.grpc.Channel
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** An implementation whose answers follow from each request; every call and element is logged. */
class RecordingQuery[F[_]: Concurrent](log: String => F[Unit]) extends QueryService[F] {
  def establishGraph(req: GraphInfo): F[Status] = log("establishGraph").as(Status(req.graphId == "g"))
  def destroyGraph(req: GraphInfo): F[Status] = log("destroyGraph").as(Status(req.graphId != "g"))
  def startIngestion(req: StartIngestion): F[Empty] = log("startIngestion").as(Empty())
  def endIngestion(req: EndIngestion): F[Empty] = log("endIngestion").as(Empty())
  /**
   * Logs once when submitQuery is called and once more for each element as it is pulled. Draining
   * the stream's two elements therefore adds three submitQuery entries.
   */
  def submitQuery(req: Query): F[Stream[F, QueryUpdateMessage]] =
    log("submitQuery").as(Stream.emits(1 to 2).evalMap { step =>
      log("submitQuery").as(QueryUpdateMessage(req.graphId, req.name, ByteString.copyFromUtf8(s"step $step")))
    })
}

class QueryServiceTest {
  /**
   * The three submitQuery entries are one for the call and one for each of the two elements.
   */
  private val names = List("establishGraph", "destroyGraph", "startIngestion", "endIngestion") ++
    List.fill(3)("submitQuery")

  /**
   * Concurrent lets the stream be compiled to a list inside F. The stream is drained fully, so all
   * of its elements are logged before the sequence ends.
   */
  private def callAll[F[_]: Concurrent](service: QueryService[F]): F[List[Any]] =
    List[F[Any]](
      service.establishGraph(GraphInfo("g")).widen,
      service.destroyGraph(GraphInfo("g")).widen,
      service.startIngestion(StartIngestion("g")).widen,
      service.endIngestion(EndIngestion("g")).widen,
      service.submitQuery(Query("g", "q")).flatMap(_.compile.toList).widen
    ).sequence

  private def expected = callAll(new RecordingQuery[IO](quiet))

  private def plain(algebra: QueryService[IO]) = QueryService.bindService[IO](IO.asyncForIO, algebra)

  @Test def plainClientGetsEachAnswerOfTheImplementation(): Unit =
    served(log => plain(new RecordingQuery[IO](log.plain)), QueryService.client[IO](_)) { (log, client) =>
      (expected, callAll(client)).mapN(assertEquals(_, _)) >> log.expect(names: _*)
    }

  /**
   * In the Context form the element entries must also read submitQuery@submitQuery:c. This shows
   * the Context reaches the implementation while the stream is pulled, not only when it is
   * created.
   */
  @Test def contextReachesTheImplementationOnCallsAndStreamElements(): Unit =
    served(
      log => QueryService.bindContextService[IO, String](IO.asyncForIO, serverContext, new RecordingQuery(log.context)),
      QueryService.contextClient[IO, String](_)
    ) { (log, client) =>
      (expected, callAll(client).run("c")).mapN(assertEquals(_, _)) >> log.expectIn("c")(names: _*)
    }

  @Test def gzipBindingsCompressResponsesAndTheOthersDoNot(): Unit = {
    val algebra = new RecordingQuery[IO](quiet)
    val inContext = new RecordingQuery[Kleisli[IO, String, *]](quietInContext)
    // The plain call is unary, while the Context call drains the streaming submitQuery, so gzip is
    // checked on both kinds of response.
    def plainCall(channel: Channel) = QueryService.unsafeClientFromChannel[IO](channel).startIngestion(StartIngestion())
    def contextCall(channel: Channel) =
      QueryService.unsafeContextClientFromChannel[IO, String](channel).submitQuery(Query()).flatMap(_.compile.toList).run("c")
    checkEncodings(
      (QueryService._bindService[IO](Gzip)(IO.asyncForIO, algebra), plainCall, "gzip"),
      (plain(algebra), plainCall, "identity"),
      (QueryService._bindContextService[IO, String](Gzip)(IO.asyncForIO, serverContext, inContext), contextCall, "gzip"),
      (QueryService.bindContextService[IO, String](IO.asyncForIO, serverContext, inContext), contextCall, "identity")
    )
  }

  @Test def clientLifetimes(): Unit = {
    // One plain binding serves both the plain and the Context checks. works requires
    // establishGraph("g") to answer Status(true).
    val served = plain(new RecordingQuery[IO](quiet))
    val works = (answer: Status) => assertTrue(answer.success)
    checkLifetimes[QueryService[IO]](served)(
      QueryService.client[IO](_),
      QueryService.clientFromChannel[IO](_),
      (address, disp) => QueryService.unsafeClient[IO](address, disp = disp),
      QueryService.unsafeClientFromChannel[IO](_)
    )(_.establishGraph(GraphInfo("g")).map(works))
    checkLifetimes[QueryService[Kleisli[IO, String, *]]](served)(
      QueryService.contextClient[IO, String](_),
      QueryService.contextClientFromChannel[IO, String](_),
      (address, disp) => QueryService.unsafeContextClient[IO, String](address, disp = disp),
      QueryService.unsafeContextClientFromChannel[IO, String](_)
    )(_.establishGraph(GraphInfo("g")).run("c").map(works))
  }
}
