package com.tornevel.protocol

import cats.data.Kleisli
import cats.effect.{IO, Ref, Resource}
import cats.effect.std.Dispatcher
import cats.effect.unsafe.implicits.global
import cats.syntax.all._
import higherkindness.mu.rpc.ChannelForAddress
import higherkindness.mu.rpc.channel.{ManagedChannelInterpreter, UsePlaintext}
import higherkindness.mu.rpc.internal.context.{ClientContext, ServerContext}
import io.grpc._
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import io.grpc.stub.AbstractStub
import java.net.{InetAddress, InetSocketAddress}
import org.junit.jupiter.api.Assertions.{assertEquals, assertTrue}

/** What the tests share: a server on loopback, the caller's Context codecs, a log of calls. */
object Served {

  /** Serves the definition on a free loopback port; gives the address to call it at. */
  def serve(definition: Resource[IO, ServerServiceDefinition]): Resource[IO, ChannelForAddress] = {
    val loopback = InetAddress.getLoopbackAddress
    definition
      .flatMap { service =>
        val builder = NettyServerBuilder.forAddress(new InetSocketAddress(loopback, 0)).addService(service)
        Resource.make(IO(builder.build().start()))(server => IO(server.shutdownNow().awaitTermination()).void)
      }
      .map(server => ChannelForAddress(loopback.getHostAddress, server.getPort))
  }

  def run[A](test: IO[A]): A = test.unsafeRunSync()

  /** Serves the binding of an implementation that logs to a new Log; runs test with a client. */
  def served[S](binding: Log => Resource[IO, ServerServiceDefinition], client: ChannelForAddress => Resource[IO, S])(
      test: (Log, S) => IO[Unit]
  ): Unit = run(log.flatMap(log => serve(binding(log)).flatMap(client).map(log -> _)).use(test.tupled))

  val contextKey: Metadata.Key[String] = Metadata.Key.of("context", Metadata.ASCII_STRING_MARSHALLER)

  /** The caller's codecs: the Context is a String carried in the "context" header. */
  implicit val clientContext: ClientContext[IO, String] = (context: String) =>
    IO { val headers = new Metadata(); headers.put(contextKey, context); headers }

  /** The Context that the server builds names the method called, which tells its descriptor. */
  implicit val serverContext: ServerContext[IO, String] = new ServerContext[IO, String] {
    def apply[Req, Res](descriptor: MethodDescriptor[Req, Res], headers: Metadata): IO[String] =
      IO(s"${descriptor.getBareMethodName}:${headers.get(contextKey)}")
  }

  /** Each method of an implementation logs its name; the Context form adds the Context it sees. */
  final class Log(calls: Ref[IO, Vector[String]]) {
    val plain: String => IO[Unit] = name => calls.update(_ :+ name)
    val context: String => Kleisli[IO, String, Unit] = name => Kleisli(seen => calls.update(_ :+ s"$name@$seen"))
    def expect(names: String*): IO[Unit] = calls.get.map(seen => assertEquals(names.toVector, seen))

    /** Each name as logged by a Context implementation called with the Context value. */
    def expectIn(context: String)(names: String*): IO[Unit] = expect(names.map(name => s"$name@$name:$context"): _*)
  }

  def log: Resource[IO, Log] = Resource.eval(Ref.of[IO, Vector[String]](Vector.empty).map(new Log(_)))

  val quiet: String => IO[Unit] = _ => IO.unit
  val quietInContext: String => Kleisli[IO, String, Unit] = _ => Kleisli.pure(())

  /**
   * Checks the four ways to get a client of one form from the served definition: client and
   * fromChannel shut their channel down on release, unsafe and unsafeFromChannel leave it open;
   * each client works.
   */
  def checkLifetimes[S](definition: Resource[IO, ServerServiceDefinition])(
      client: ChannelForAddress => Resource[IO, S],
      fromChannel: IO[ManagedChannel] => Resource[IO, S],
      unsafe: (ChannelForAddress, Dispatcher[IO]) => S,
      unsafeFromChannel: Channel => S
  )(works: S => IO[Unit]): Unit = run {
    def channelOf(client: S) = client.asInstanceOf[AbstractStub[_]].getChannel.asInstanceOf[ManagedChannel]
    serve(definition).both(Dispatcher.parallel[IO]).use { case (address, disp) =>
      val build = new ManagedChannelInterpreter[IO](address, List(UsePlaintext())).build
      for {
        released <- client(address).use(client => works(client).as(client))
        given <- build
        _ <- fromChannel(IO.pure(given)).use(works)
        unsafeClient <- IO.blocking(unsafe(address, disp))
        wrapped <- build
        _ <- works(unsafeClient) >> works(unsafeFromChannel(wrapped))
        leftOpen = List(channelOf(unsafeClient), wrapped)
        shutDown <- IO(leftOpen.map(_.isShutdown))
        _ <- IO(leftOpen.foreach(_.shutdown()))
      } yield {
        assertTrue(channelOf(released).isShutdown, "client shuts its channel down")
        assertTrue(given.isShutdown, "fromChannel shuts the given channel down")
        assertEquals(List(false, false), shutDown, "unsafe clients leave their channel open")
      }
    }
  }

  private val encodingKey = Metadata.Key.of("grpc-encoding", Metadata.ASCII_STRING_MARSHALLER)

  /** Serves each binding, makes its call and checks the grpc-encoding of the response. */
  def checkEncodings(bindings: (Resource[IO, ServerServiceDefinition], Channel => IO[Any], String)*): Unit = run {
    bindings.toList.traverse_ { case (binding, call, expected) =>
      serve(binding).use { address =>
        Ref.of[IO, Option[String]](None).flatMap { encoding =>
          val recording = new ClientInterceptor {
            def interceptCall[Q, R](method: MethodDescriptor[Q, R], options: CallOptions, next: Channel) =
              new ForwardingClientCall.SimpleForwardingClientCall[Q, R](next.newCall(method, options)) {
                override def start(listener: ClientCall.Listener[R], headers: Metadata): Unit =
                  super.start(new ForwardingClientCallListener.SimpleForwardingClientCallListener[R](listener) {
                    override def onHeaders(headers: Metadata): Unit = {
                      run(encoding.set(Option(headers.get(encodingKey))))
                      super.onHeaders(headers)
                    }
                  }, headers)
              }
          }
          val channel = new ManagedChannelInterpreter[IO](address, List(UsePlaintext())).build
          Resource.make(channel)(channel => IO(channel.shutdown()).void).use { channel =>
            call(ClientInterceptors.intercept(channel, recording))
          } >> encoding.get.map(assertEquals(Some(expected), _))
        }
      }
    }
  }
}
