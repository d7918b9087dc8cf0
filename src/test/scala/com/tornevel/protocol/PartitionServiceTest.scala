/*
 * Tests the PartitionService bindings and clients end to end against a loopback server from
 * Served. RecordingPartition answers every one of its thirteen methods with a value derived from
 * the request. callAll makes each call once, and the answers a client gets are compared with those
 * from a local instance that is not served. The log shows that each call reached the served
 * implementation exactly once and in order, with the caller's Context in the Context form. Further
 * tests check which bindings gzip their responses and how the four ways of building a client treat
 * their channel.
 */
package com.tornevel.protocol

import cats.{Applicative, Functor}
import cats.data.Kleisli
import cats.effect.IO
import cats.syntax.all._
import com.google.protobuf.ByteString
import com.google.protobuf.empty.Empty
import com.tornevel.protocol.Served._
import higherkindness.mu.rpc.protocol.Gzip
import io.grpc.Channel
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** An implementation whose answers follow from each request; every call is logged. */
class RecordingPartition[F[_]: Functor](log: String => F[Unit]) extends PartitionService[F] {
  /**
   * Logs the name first and then yields the fixed response, so every method adds exactly one log
   * entry, in call order.
   */
  private def answer[A](name: String, response: A) = log(name).as(response)
  def establishGraph(req: GraphInfo): F[Status] = answer("establishGraph", Status(req.graphId == "g"))
  def destroyGraph(req: GraphInfo): F[Status] = answer("destroyGraph", Status(req.graphId != "g"))
  def establishExecutor(req: Query): F[Status] = answer("establishExecutor", Status(req.name == "q"))
  def processUpdates(req: GraphAlterations): F[Empty] = answer("processUpdates", Empty())
  def processEffects(req: GraphAlterations): F[Empty] = answer("processEffects", Empty())
  def receiveMessages(req: VertexMessages): F[Empty] = answer("receiveMessages", Empty())
  def establishPerspective(req: PerspectiveCommand): F[NodeCount] =
    // The payload size becomes the count, so the payload "abc" gives a count of 3.
    answer("establishPerspective", NodeCount(req.graphId, req.queryName, req.payload.size.toLong))
  def setMetadata(req: NodeCount): F[Empty] = answer("setMetadata", Empty())
  def executeOperation(req: Operation): F[OperationResult] = answer("executeOperation", OperationResult(req.payload))
  def executeOperationWithState(req: OperationAndState): F[OperationWithStateResult] =
    // An absent operation stays absent, a present one becomes a result with the same payload, and
    // the state is passed through unchanged.
    answer("executeOperationWithState", OperationWithStateResult(req.operation.map(op => OperationResult(op.payload)), req.state))
  def getResult(req: QueryId): F[PartitionResult] =
    answer("getResult", PartitionResult(req.graphId, req.queryName, ByteString.copyFromUtf8("result")))
  def writePerspective(req: PerspectiveCommand): F[Empty] = answer("writePerspective", Empty())
  def endQuery(req: QueryId): F[Empty] = answer("endQuery", Empty())
}

class PartitionServiceTest {
  private val names = List("establishGraph", "destroyGraph", "establishExecutor", "processUpdates", "processEffects",
    "receiveMessages", "establishPerspective", "setMetadata", "executeOperation", "executeOperationWithState",
    "getResult", "writePerspective", "endQuery")

  /**
   * Every call is widened to Any so that answers of different types fit in one list. sequence runs
   * the calls in list order, and that order must match names.
   */
  private def callAll[F[_]: Applicative](service: PartitionService[F]): F[List[Any]] = {
    val bytes = ByteString.copyFromUtf8("abc")
    val alterations = GraphAlterations("g", Seq(GraphUpdate("g", bytes)))
    val operation = Operation("g", "q", bytes)
    // All requests use graph "g" and query "q", and every payload is the same "abc" bytes.
    List[F[Any]](
      service.establishGraph(GraphInfo("g")).widen,
      service.destroyGraph(GraphInfo("g")).widen,
      service.establishExecutor(Query("g", "q")).widen,
      service.processUpdates(alterations).widen,
      service.processEffects(alterations).widen,
      service.receiveMessages(VertexMessages("g", "q", Seq(bytes))).widen,
      service.establishPerspective(PerspectiveCommand("g", "q", bytes)).widen,
      service.setMetadata(NodeCount("g", "q", 3)).widen,
      service.executeOperation(operation).widen,
      service.executeOperationWithState(OperationAndState(Some(operation), bytes)).widen,
      service.getResult(QueryId("g", "q")).widen,
      service.writePerspective(PerspectiveCommand("g", "q", bytes)).widen,
      service.endQuery(QueryId("g", "q")).widen
    ).sequence
  }

  /**
   * Runs callAll against a local RecordingPartition with no server in between, so the expected
   * answers come from the same code the server runs. Because this is a def, each use builds a
   * fresh IO.
   */
  private def expected = callAll(new RecordingPartition[IO](quiet))

  private def plain(algebra: PartitionService[IO]) = PartitionService.bindService[IO](IO.asyncForIO, algebra)

  @Test def plainClientGetsEachAnswerOfTheImplementation(): Unit =
    // mapN runs expected and then the client's calls, and compares the two lists. Only the served
    // instance writes to the log, because expected logs through quiet.
    served(log => plain(new RecordingPartition[IO](log.plain)), PartitionService.client[IO](_)) { (log, client) =>
      (expected, callAll(client)).mapN(assertEquals(_, _)) >> log.expect(names: _*)
    }

  @Test def contextReachesTheImplementation(): Unit =
    // The Context form needs String as its Context type, and each entry is expected to carry
    // "method:c".
    served(
      log => PartitionService.bindContextService[IO, String](IO.asyncForIO, serverContext, new RecordingPartition(log.context)),
      PartitionService.contextClient[IO, String](_)
    ) { (log, client) =>
      (expected, callAll(client).run("c")).mapN(assertEquals(_, _)) >> log.expectIn("c")(names: _*)
    }

  @Test def gzipBindingsCompressResponsesAndTheOthersDoNot(): Unit = {
    val algebra = new RecordingPartition[IO](quiet)
    // The Context bindings need an implementation in Kleisli over String, and quietInContext
    // ignores the Context it is given.
    val inContext = new RecordingPartition[Kleisli[IO, String, *]](quietInContext)
    // getResult answers with the "result" payload whatever ids it receives, so an empty QueryId is
    // enough.
    def plainCall(channel: Channel) = PartitionService.unsafeClientFromChannel[IO](channel).getResult(QueryId())
    def contextCall(channel: Channel) =
      PartitionService.unsafeContextClientFromChannel[IO, String](channel).getResult(QueryId()).run("c")
    checkEncodings(
      (PartitionService._bindService[IO](Gzip)(IO.asyncForIO, algebra), plainCall, "gzip"),
      (plain(algebra), plainCall, "identity"),
      (PartitionService._bindContextService[IO, String](Gzip)(IO.asyncForIO, serverContext, inContext), contextCall, "gzip"),
      (PartitionService.bindContextService[IO, String](IO.asyncForIO, serverContext, inContext), contextCall, "identity")
    )
  }

  @Test def clientLifetimes(): Unit = {
    // One plain binding serves both the plain and the Context checks. works requires
    // establishGraph("g") to answer Status(true).
    val served = plain(new RecordingPartition[IO](quiet))
    val works = (answer: Status) => assertTrue(answer.success)
    checkLifetimes[PartitionService[IO]](served)(
      PartitionService.client[IO](_),
      PartitionService.clientFromChannel[IO](_),
      (address, disp) => PartitionService.unsafeClient[IO](address, disp = disp),
      PartitionService.unsafeClientFromChannel[IO](_)
    )(_.establishGraph(GraphInfo("g")).map(works))
    checkLifetimes[PartitionService[Kleisli[IO, String, *]]](served)(
      PartitionService.contextClient[IO, String](_),
      PartitionService.contextClientFromChannel[IO, String](_),
      (address, disp) => PartitionService.unsafeContextClient[IO, String](address, disp = disp),
      PartitionService.unsafeContextClientFromChannel[IO, String](_)
    )(_.establishGraph(GraphInfo("g")).run("c").map(works))
  }
}
