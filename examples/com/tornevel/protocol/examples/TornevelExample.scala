/*
 * Serves TornevelService on loopback, backed by InMemoryTornevel, then calls the service through a
 * client on the same port and walks one graph through every call, printing each answer. run builds
 * the server and client as one Resource, so the client is released before the server. The two Refs
 * behind the implementation live exactly as long as that Resource. Port 0 lets the system choose a
 * port, and the real port is read back from the started server for both the client and the banner.
 */
package com.tornevel.protocol.examples

import cats.effect.{ExitCode, IO, IOApp, Ref, Resource}
import cats.syntax.all._
import com.google.protobuf.ByteString
import com.google.protobuf.empty.Empty
import com.tornevel.protocol._
import fs2.Stream
import higherkindness.mu.rpc.ChannelForAddress
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import java.net.{InetAddress, InetSocketAddress}

/**
 * Serves TornevelService on the loopback address with a small in-memory implementation, calls it
 * through TornevelService.client and prints each answer. The port is the first argument, or a
 * free one.
 */
object TornevelExample extends IOApp {

  /** The caller's part: graphs kept in a set, ids counted up per pool. */
  class InMemoryTornevel(graphs: Ref[IO, Set[String]], ids: Ref[IO, Map[String, Long]])
      extends TornevelService[IO] {
    /**
     * Reads the set without changing it and reports whether graphId was established and not yet
     * destroyed. As a result, submitSource, disconnect and processUpdate answer Status(false) for
     * a graph that was never created.
     */
    private def known(graphId: String) = graphs.get.map(all => Status(all.contains(graphId)))

    def establishGraph(req: GraphInfo): IO[Status] =
      // Adds the id atomically and succeeds only if it was absent. Establishing "example-graph"
      // twice gives Status(true) and then Status(false), and the second call leaves the set
      // unchanged.
      graphs.modify(all => (all + req.graphId, Status(!all.contains(req.graphId))))
    def connectToGraph(req: GraphInfo): IO[Empty] = IO.pure(Empty())
    /**
     * The stream never reads the Ref, so any graph id gets the same three updates. Each update
     * carries the request's graphId and name, with the step as UTF-8 bytes.
     */
    def submitQuery(req: Query): IO[Stream[IO, QueryUpdateMessage]] =
      IO.pure(Stream.emits(Seq("started", "running", "done")).map { step =>
        QueryUpdateMessage(req.graphId, req.name, ByteString.copyFromUtf8(step))
      })
    def submitSource(req: IngestData): IO[Status] = known(req.graphId)
    def disconnect(req: GraphInfo): IO[Status] = known(req.graphId)
    def destroyGraph(req: DestroyGraph): IO[Status] =
      // Removes the id and reports whether it had been present, so a second destroy of the same
      // graph answers Status(false).
      graphs.modify(all => (all - req.graphId, Status(all.contains(req.graphId))))
    def getNextAvailableId(req: IdPool): IO[OptionalId] =
      // The counter is keyed by pool name alone, not by graphId, and each pool counts up from 0.
      // In run, "vertices" gives 0 and then 1, and "edges" gives 0.
      ids.modify { counts =>
        val next = counts.getOrElse(req.pool, 0L)
        (counts.updated(req.pool, next + 1), OptionalId(Some(next)))
      }
    def processUpdate(req: GraphUpdate): IO[Status] = known(req.graphId)
  }

  def run(args: List[String]): IO[ExitCode] = {
    // With no argument the port is 0, which means a free port. A non-numeric first argument throws
    // NumberFormatException before anything is served.
    val port = args.headOption.fold(0)(_.toInt)
    val loopback = InetAddress.getLoopbackAddress
    val served = for {
      graphs <- Resource.eval(Ref.of[IO, Set[String]](Set.empty))
      ids <- Resource.eval(Ref.of[IO, Map[String, Long]](Map.empty))
      definition <- TornevelService.bindService[IO](IO.asyncForIO, new InMemoryTornevel(graphs, ids))
      // The release shuts the server down gracefully and blocks until it terminates. It runs only
      // after the client acquired below has been released.
      server <- Resource.make(
        IO(NettyServerBuilder.forAddress(new InetSocketAddress(loopback, port)).addService(definition).build().start())
      )(server => IO(server.shutdown().awaitTermination()).void)
      // Uses server.getPort rather than port, because port may be 0.
      client <- TornevelService.client[IO](ChannelForAddress(loopback.getHostAddress, server.getPort))
    } yield (server.getPort, client)

    // The calls run strictly one after another, and each answer is printed before the next call
    // starts. The query stream is drained before disconnect, and destroyGraph comes last, so the
    // earlier status calls still find the graph.
    served.use { case (servedPort, client) =>
      val graph = GraphInfo("example-graph")
      for {
        _ <- IO.println(s"serving TornevelService on ${loopback.getHostAddress}:$servedPort")
        _ <- client.establishGraph(graph).flatMap(answer => IO.println(s"establishGraph: $answer"))
        _ <- client.connectToGraph(graph).flatMap(answer => IO.println(s"connectToGraph: $answer"))
        _ <- client
          .submitSource(IngestData(graph.graphId, ByteString.copyFromUtf8("a -> b")))
          .flatMap(answer => IO.println(s"submitSource: $answer"))
        _ <- client
          .processUpdate(GraphUpdate(graph.graphId, ByteString.copyFromUtf8("b -> c")))
          .flatMap(answer => IO.println(s"processUpdate: $answer"))
        // The repeated "vertices" pool shows its counter advancing, and traverse_ keeps the three
        // calls in list order.
        _ <- List("vertices", "vertices", "edges").traverse_(pool =>
          client.getNextAvailableId(IdPool(graph.graphId, pool)).flatMap(answer => IO.println(s"getNextAvailableId($pool): $answer"))
        )
        updates <- client.submitQuery(Query(graph.graphId, "reachable", ByteString.copyFromUtf8("from a")))
        _ <- updates.evalMap(update => IO.println(s"submitQuery update: ${update.payload.toStringUtf8}")).compile.drain
        _ <- client.disconnect(graph).flatMap(answer => IO.println(s"disconnect: $answer"))
        _ <- client.destroyGraph(DestroyGraph(graph.graphId)).flatMap(answer => IO.println(s"destroyGraph: $answer"))
      } yield ExitCode.Success
    }
  }
}
