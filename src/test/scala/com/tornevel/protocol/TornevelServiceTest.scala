/*
 * Tests the TornevelService bindings and clients end to end against a loopback server from Served.
 * RecordingTornevel and its callAll give the answers and the log a served instance must match.
 * Beyond the plain and Context round trips and the gzip and channel-lifetime checks, it tests two
 * more things. First, errors raised by the implementation reach the client as gRPC status errors,
 * both for a unary call and in the middle of a stream. Second, an endless query stream can be
 * abandoned by the client and does not run far ahead of a slow reader.
 */
package com.tornevel.protocol

import cats.data.Kleisli
import cats.effect.{Concurrent, IO, Ref}
import cats.syntax.all._
import com.google.protobuf.ByteString
import com.google.protobuf.empty.Empty
import com.tornevel.protocol.Served._
import fs2.Stream
import higherkindness.mu.rpc.protocol.Gzip
import io.grpc.{Channel, StatusRuntimeException}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import scala.concurrent.duration._

/** An implementation whose answers follow from each request; every call and element is logged. */
class RecordingTornevel[F[_]: Concurrent](log: String => F[Unit]) extends TornevelService[F] {
  def establishGraph(req: GraphInfo): F[Status] = log("establishGraph").as(Status(req.graphId == "g"))
  def connectToGraph(req: GraphInfo): F[Empty] = log("connectToGraph").as(Empty())
  def submitQuery(req: Query): F[Stream[F, QueryUpdateMessage]] =
    // Logs on the call and again on each of the three elements, so draining the stream adds four
    // submitQuery entries.
    log("submitQuery").as(Stream.emits(1 to 3).evalMap { step =>
      log("submitQuery").as(QueryUpdateMessage(req.graphId, req.name, ByteString.copyFromUtf8(s"step $step")))
    })
  def submitSource(req: IngestData): F[Status] = log("submitSource").as(Status(!req.payload.isEmpty))
  def disconnect(req: GraphInfo): F[Status] = log("disconnect").as(Status(req.graphId != "g"))
  def destroyGraph(req: DestroyGraph): F[Status] = log("destroyGraph").as(Status(req.graphId == "g"))
  def getNextAvailableId(req: IdPool): F[OptionalId] =
    // The id is the pool name's length, so pool "pool" gives Some(4).
    log("getNextAvailableId").as(OptionalId(Some(req.pool.length.toLong)))
  def processUpdate(req: GraphUpdate): F[Status] = log("processUpdate").as(Status(req.payload.isEmpty))
}

object RecordingTornevel {
  /**
   * The streamed query comes last in callAll, so its four log entries follow the seven unary
   * names.
   */
  val names = List("establishGraph", "connectToGraph", "submitSource", "disconnect", "destroyGraph",
    "getNextAvailableId", "processUpdate") ++ List.fill(4)("submitQuery")

  /** Calls every method once; gives the answers, the streamed updates last. */
  def callAll[F[_]: Concurrent](service: TornevelService[F]): F[List[Any]] = {
    val graph = GraphInfo("g")
    List[F[Any]](
      service.establishGraph(graph).widen,
      service.connectToGraph(graph).widen,
      service.submitSource(IngestData("g", ByteString.copyFromUtf8("a b"))).widen,
      service.disconnect(graph).widen,
      service.destroyGraph(DestroyGraph("g")).widen,
      service.getNextAvailableId(IdPool("g", "pool")).widen,
      service.processUpdate(GraphUpdate("g")).widen,
      service.submitQuery(Query("g", "q")).flatMap(_.compile.toList).widen
    ).sequence
  }

  /**
   * Runs callAll on a local instance with no server, so the last element of the result is the list
   * of three updates.
   */
  def expected: IO[List[Any]] = callAll(new RecordingTornevel[IO](quiet))
}

class TornevelServiceTest {
  import RecordingTornevel._

  private def plain(algebra: TornevelService[IO]) = TornevelService.bindService[IO](IO.asyncForIO, algebra)

  @Test def plainClientGetsEachAnswerOfTheImplementation(): Unit =
    served(log => plain(new RecordingTornevel[IO](log.plain)), TornevelService.client[IO](_)) { (log, client) =>
      (expected, callAll(client)).mapN(assertEquals(_, _)) >> log.expect(names: _*)
    }

  @Test def contextReachesTheImplementationOnCallsAndStreamElements(): Unit =
    served(
      log => TornevelService.bindContextService[IO, String](IO.asyncForIO, serverContext, new RecordingTornevel(log.context)),
      TornevelService.contextClient[IO, String](_)
    ) { (log, client) =>
      (expected, callAll(client).run("c")).mapN(assertEquals(_, _)) >> log.expectIn("c")(names: _*)
    }

  @Test def gzipBindingsCompressResponsesAndTheOthersDoNot(): Unit = {
    val algebra = new RecordingTornevel[IO](quiet)
    val inContext = new RecordingTornevel[Kleisli[IO, String, *]](quietInContext)
    // Here the plain call streams and the Context call is unary, the reverse of QueryServiceTest.
    def plainCall(channel: Channel) = TornevelService.unsafeClientFromChannel[IO](channel).submitQuery(Query()).flatMap(_.compile.toList)
    def contextCall(channel: Channel) =
      TornevelService.unsafeContextClientFromChannel[IO, String](channel).establishGraph(GraphInfo()).run("c")
    checkEncodings(
      (TornevelService._bindService[IO](Gzip)(IO.asyncForIO, algebra), plainCall, "gzip"),
      (plain(algebra), plainCall, "identity"),
      (TornevelService._bindContextService[IO, String](Gzip)(IO.asyncForIO, serverContext, inContext), contextCall, "gzip"),
      (TornevelService.bindContextService[IO, String](IO.asyncForIO, serverContext, inContext), contextCall, "identity")
    )
  }

  @Test def failuresReachTheClientAsStatusErrors(): Unit = {
    // Keeps the other answers of RecordingTornevel and replaces only the two calls under test.
    val failing = new RecordingTornevel[IO](quiet) {
      override def establishGraph(req: GraphInfo): IO[Status] =
        IO.raiseError(io.grpc.Status.NOT_FOUND.withDescription("no graph g").asRuntimeException())
      override def submitQuery(req: Query): IO[Stream[IO, QueryUpdateMessage]] =
        // Sends two good updates and then fails, so the client must still receive those two before
        // the error.
        super.submitQuery(req).map(_.take(2) ++ Stream.raiseError[IO](new IllegalStateException("lost")))
    }
    served(_ => plain(failing), TornevelService.client[IO](_)) { (_, client) =>
      for {
        // attempt keeps the failed call as a Left instead of aborting the test.
        failed <- client.establishGraph(GraphInfo("g")).attempt
        // attempt turns the stream's failure into one final Left element, so streamed should be
        // two Rights followed by one Left.
        streamed <- client.submitQuery(Query("g", "q")).flatMap(_.attempt.compile.toList)
        // The last expected answer is the drained list of updates, and its first two match what
        // the failing stream sent.
        updates <- expected.map(_.last.asInstanceOf[List[Any]])
      } yield {
        val status = failed.left.toOption.collect { case error: StatusRuntimeException => error.getStatus }
        // The code and description set on the server arrive unchanged in the client's
        // StatusRuntimeException.
        assertEquals(Some(io.grpc.Status.Code.NOT_FOUND -> "no graph g"), status.map(s => s.getCode -> s.getDescription))
        assertEquals(updates.take(2), streamed.take(2).flatMap(_.toOption))
        // Exactly one element must follow the two updates, and it must be a
        // StatusRuntimeException. The IllegalStateException thrown on the server does not reach
        // the client as itself.
        assertTrue(streamed.drop(2).map(_.swap.toOption) match {
          case List(Some(_: StatusRuntimeException)) => true
          case _                                     => false
        })
      }
    }
  }

  /** A client may stop waiting on a query that stays open; a slow client holds the server back. */
  @Test def queryStreamsGoAtTheClientsPace(): Unit = run(Ref.of[IO, Int](0).flatMap { produced =>
    // Each update carries 65536 zero bytes, so only a few unread updates fit in the transport's
    // buffers.
    val update = QueryUpdateMessage("g", "q", ByteString.copyFrom(new Array[Byte](65536)))
    val endless = new RecordingTornevel[IO](quiet) {
      override def submitQuery(req: Query): IO[Stream[IO, QueryUpdateMessage]] =
        // A query named "open" yields one update and then stays open forever, while any other name
        // yields updates without end. produced counts each update as the server creates it.
        IO.pure(Stream.repeatEval(produced.update(_ + 1).as(update)).take(if (req.name == "open") 1 else Long.MaxValue) ++ Stream.never[IO])
    }
    serve(plain(endless)).flatMap(TornevelService.client[IO](_)).use { client =>
      for {
        // interruptAfter stops the client's wait after 500 ms, so the test cannot hang, and
        // leftWaiting holds just the single update.
        leftWaiting <- client.submitQuery(Query("g", "open")).flatMap(_.interruptAfter(500.millis).compile.toList)
        // The client sleeps 1 s on its first update and then stops. The server can only keep
        // producing while the unread updates still fit in the buffers.
        _ <- client.submitQuery(Query("g", "slow")).flatMap(_.evalTap(_ => IO.sleep(1.second)).take(1).compile.drain)
        // The count includes the one update from the "open" query.
        sent <- produced.get
      } yield {
        assertEquals(List(update), leftWaiting)
        // If reading were not paced by the client, the endless stream would run far past 200
        // updates during the one-second pause.
        assertTrue(sent < 200, s"the server ran $sent updates ahead of a client that read one")
      }
    }
  })

  @Test def clientLifetimes(): Unit = {
    // One plain binding serves both the plain and the Context checks. works requires
    // establishGraph("g") to answer Status(true).
    val served = plain(new RecordingTornevel[IO](quiet))
    val works = (answer: Status) => assertTrue(answer.success)
    checkLifetimes[TornevelService[IO]](served)(
      TornevelService.client[IO](_),
      TornevelService.clientFromChannel[IO](_),
      (address, disp) => TornevelService.unsafeClient[IO](address, disp = disp),
      TornevelService.unsafeClientFromChannel[IO](_)
    )(_.establishGraph(GraphInfo("g")).map(works))
    checkLifetimes[TornevelService[Kleisli[IO, String, *]]](served)(
      TornevelService.contextClient[IO, String](_),
      TornevelService.contextClientFromChannel[IO, String](_),
      (address, disp) => TornevelService.unsafeContextClient[IO, String](address, disp = disp),
      TornevelService.unsafeContextClientFromChannel[IO, String](_)
    )(_.establishGraph(GraphInfo("g")).run("c").map(works))
  }
}
