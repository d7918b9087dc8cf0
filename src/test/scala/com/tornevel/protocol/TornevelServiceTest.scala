package com.tornevel.protocol

import cats.data.Kleisli
import cats.effect.{Concurrent, IO, Ref, Resource}
import cats.effect.std.Dispatcher
import cats.syntax.all._
import com.google.protobuf.ByteString
import com.google.protobuf.empty.Empty
import com.tornevel.protocol.Served._
import fs2.Stream
import higherkindness.mu.rpc.ChannelForAddress
import higherkindness.mu.rpc.channel.{ManagedChannelInterpreter, UsePlaintext}
import higherkindness.mu.rpc.protocol.Gzip
import io.grpc.{CallOptions, Channel, ClientCall, ClientInterceptor, ClientInterceptors, ForwardingClientCall,
  ForwardingClientCallListener, Metadata, MethodDescriptor, StatusRuntimeException}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** An implementation whose answers follow from each request; every call and element is logged. */
class RecordingTornevel[F[_]: Concurrent](log: String => F[Unit]) extends TornevelService[F] {
  def establishGraph(req: GraphInfo): F[Status] = log("establishGraph").as(Status(req.graphId == "g"))
  def connectToGraph(req: GraphInfo): F[Empty] = log("connectToGraph").as(Empty())
  def submitQuery(req: Query): F[Stream[F, QueryUpdateMessage]] =
    log("submitQuery").as(Stream.emits(1 to 3).evalMap { step =>
      log("submitQuery").as(QueryUpdateMessage(req.graphId, req.name, ByteString.copyFromUtf8(s"step $step")))
    })
  def submitSource(req: IngestData): F[Status] = log("submitSource").as(Status(!req.payload.isEmpty))
  def disconnect(req: GraphInfo): F[Status] = log("disconnect").as(Status(req.graphId == "g"))
  def destroyGraph(req: DestroyGraph): F[Status] = log("destroyGraph").as(Status(req.graphId == "g"))
  def getNextAvailableId(req: IdPool): F[OptionalId] =
    log("getNextAvailableId").as(OptionalId(Some(req.pool.length.toLong)))
  def processUpdate(req: GraphUpdate): F[Status] = log("processUpdate").as(Status(req.payload.isEmpty))
}

object RecordingTornevel {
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

  def expected: IO[List[Any]] = callAll(new RecordingTornevel[IO](_ => IO.unit))
}

class TornevelServiceTest {
  import RecordingTornevel._

  private def plain(log: Log) = TornevelService.bindService[IO](IO.asyncForIO, new RecordingTornevel[IO](log.plain))

  private def context(log: Log) =
    TornevelService.bindContextService[IO, String](IO.asyncForIO, serverContext, new RecordingTornevel(log.context))

  @Test def plainClientGetsEachAnswerOfTheImplementation(): Unit = run {
    log.flatMap(log => serve(plain(log)).flatMap(TornevelService.client[IO](_)).map(log -> _)).use { case (log, client) =>
      (expected, callAll(client)).mapN(assertEquals(_, _)) >> log.expect(names: _*)
    }
  }

  @Test def contextReachesTheImplementationOnCallsAndStreamElements(): Unit = run {
    log.flatMap(log => serve(context(log)).flatMap(TornevelService.contextClient[IO, String](_)).map(log -> _)).use {
      case (log, client) => (expected, callAll(client).run("c")).mapN(assertEquals(_, _)) >> log.expectIn("c")(names: _*)
    }
  }

  /** Gives the grpc-encoding header of the response to one call, and checks that call's answer. */
  private def responseEncoding(address: ChannelForAddress, call: Channel => IO[Status]): IO[String] =
    Ref.of[IO, String]("none").flatMap { encoding =>
      val channel = new ManagedChannelInterpreter[IO](address, List(UsePlaintext())).build
      val recording = new ClientInterceptor {
        def interceptCall[Q, R](method: MethodDescriptor[Q, R], options: CallOptions, next: Channel) =
          new ForwardingClientCall.SimpleForwardingClientCall[Q, R](next.newCall(method, options)) {
            override def start(listener: ClientCall.Listener[R], headers: Metadata): Unit =
              super.start(new ForwardingClientCallListener.SimpleForwardingClientCallListener[R](listener) {
                override def onHeaders(headers: Metadata): Unit = {
                  Option(headers.get(Metadata.Key.of("grpc-encoding", Metadata.ASCII_STRING_MARSHALLER)))
                    .foreach(found => run(encoding.set(found)))
                  super.onHeaders(headers)
                }
              }, headers)
          }
      }
      Resource.make(channel)(channel => IO(channel.shutdown()).void).use { channel =>
        call(ClientInterceptors.intercept(channel, recording)).map(answer => assertTrue(answer.success))
      } >> encoding.get
    }

  @Test def gzipBindingsCompressResponsesAndTheOthersDoNot(): Unit = run {
    val graph = GraphInfo("g")
    def plainCall(channel: Channel) = TornevelService.unsafeClientFromChannel[IO](channel).establishGraph(graph)
    def contextCall(channel: Channel) =
      TornevelService.unsafeContextClientFromChannel[IO, String](channel).establishGraph(graph).run("c")
    val algebra = new RecordingTornevel[IO](_ => IO.unit)
    val kleisliAlgebra = new RecordingTornevel[Kleisli[IO, String, *]](_ => Kleisli.pure(()))
    val bindings = List(
      TornevelService._bindService[IO](Gzip)(IO.asyncForIO, algebra) -> "gzip",
      TornevelService.bindService[IO](IO.asyncForIO, algebra) -> "identity"
    ).map { case (binding, encoding) => (binding, plainCall _, encoding) } ++ List(
      TornevelService._bindContextService[IO, String](Gzip)(IO.asyncForIO, serverContext, kleisliAlgebra) -> "gzip",
      TornevelService.bindContextService[IO, String](IO.asyncForIO, serverContext, kleisliAlgebra) -> "identity"
    ).map { case (binding, encoding) => (binding, contextCall _, encoding) }
    bindings.traverse_ { case (binding, call, encoding) =>
      serve(binding).use(responseEncoding(_, call)).map(assertEquals(encoding, _))
    }
  }

  @Test def failuresReachTheClientAsStatusErrors(): Unit = run {
    val failing = new RecordingTornevel[IO](_ => IO.unit) {
      override def establishGraph(req: GraphInfo): IO[Status] =
        IO.raiseError(io.grpc.Status.NOT_FOUND.withDescription("no graph g").asRuntimeException())
      override def submitQuery(req: Query): IO[Stream[IO, QueryUpdateMessage]] =
        super.submitQuery(req).map(_.take(2) ++ Stream.raiseError[IO](new IllegalStateException("lost")))
    }
    serve(TornevelService.bindService[IO](IO.asyncForIO, failing)).flatMap(TornevelService.client[IO](_)).use { client =>
      for {
        failed <- client.establishGraph(GraphInfo("g")).attempt
        streamed <- client.submitQuery(Query("g", "q")).flatMap(_.attempt.compile.toList)
        updates <- expected.map(_.last.asInstanceOf[List[Any]])
      } yield {
        val error = failed.left.toOption.collect { case e: StatusRuntimeException => e.getStatus }
        assertEquals(Some(io.grpc.Status.Code.NOT_FOUND -> "no graph g"), error.map(s => s.getCode -> s.getDescription))
        assertEquals(updates.take(2), streamed.take(2).map(_.toOption.get))
        assertTrue(streamed(2).swap.toOption.exists(_.isInstanceOf[StatusRuntimeException]))
        assertEquals(3, streamed.size)
      }
    }
  }

  @Test def clientLifetimes(): Unit = run {
    val graph = GraphInfo("g")
    val served = serve(TornevelService.bindService[IO](IO.asyncForIO, new RecordingTornevel[IO](_ => IO.unit)))
    served.both(Dispatcher.parallel[IO]).use { case (address, disp) =>
      checkLifetimes[TornevelService[IO]](address, disp)(
        TornevelService.client[IO](_),
        TornevelService.clientFromChannel[IO](_),
        (address, disp) => TornevelService.unsafeClient[IO](address, disp = disp),
        TornevelService.unsafeClientFromChannel[IO](_)
      )(_.establishGraph(graph).map(answer => assertTrue(answer.success))) >>
        checkLifetimes[TornevelService[Kleisli[IO, String, *]]](address, disp)(
          TornevelService.contextClient[IO, String](_),
          TornevelService.contextClientFromChannel[IO, String](_),
          (address, disp) => TornevelService.unsafeContextClient[IO, String](address, disp = disp),
          TornevelService.unsafeContextClientFromChannel[IO, String](_)
        )(_.establishGraph(graph).run("c").map(answer => assertTrue(answer.success)))
    }
  }
}
