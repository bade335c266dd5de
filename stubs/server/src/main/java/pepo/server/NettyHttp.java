// Part of the replacement backend server: its HTTP transport. Netty's HTTP codec (netty-codec-http, the version netty-socketio
// brings) on 127.0.0.1, handing each request to PepoServer.serve as a com.sun.net.httpserver.HttpExchange (so the handlers are
// written as for the JDK's HttpServer). Not the JDK's HttpServer itself: newer JDK 17 builds (e.g. 17.0.21) answer
// "400 Bad request URI" to any request-target starting with "//" before a handler runs, and the app asks for
// base + "/api/v1/..." (GET //api/v1/... HTTP/1.1), which the real backend answers.
package pepo.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpPrincipal;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.*;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.*;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

final class NettyHttp {
    private final EventLoopGroup loop = new NioEventLoopGroup(1, new DefaultThreadFactory("pepo-http-io"));
    /** The handler runs here, not on Netty's event loop (it blocks: the store's lock, state file, uploads). */
    private final ExecutorService pool = Executors.newFixedThreadPool(8, r -> { Thread t = new Thread(r, "pepo-http"); t.setDaemon(true); return t; });
    private final HttpHandler handler;
    private final Channel server;

    /** Listens on host:port (throws IllegalStateException with the BindException as cause when the port is taken). */
    NettyHttp(String host, int port, HttpHandler handler) {
        this.handler = handler;
        try {
            server = new ServerBootstrap().group(loop).channel(NioServerSocketChannel.class).option(ChannelOption.SO_BACKLOG, 64)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override protected void initChannel(SocketChannel ch) {
                            // request line and headers up to 1 MB each; the body is read whole (uploads are read whole anyway)
                            ch.pipeline().addLast(new HttpServerCodec(1 << 20, 1 << 20, 8192), new HttpObjectAggregator(Integer.MAX_VALUE), new Conn());
                        }
                    }).bind(host, port).sync().channel();
        } catch (Exception e) {
            loop.shutdownGracefully(0, 0, TimeUnit.SECONDS);
            pool.shutdown();
            throw new IllegalStateException(e);
        }
    }

    /** Releases the port and closes the open connections. */
    void stop() {
        server.close().syncUninterruptibly();
        loop.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
        pool.shutdown();
    }

    /** One connection: its requests are served one after another (answers keep the requests' order). */
    private class Conn extends SimpleChannelInboundHandler<FullHttpRequest> {
        private CompletableFuture<?> last = CompletableFuture.completedFuture(null);

        @Override protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest req) {
            Runnable job = job(ctx.channel(), req);
            last = last.handleAsync((v, t) -> { job.run(); return null; }, pool);
        }

        private Runnable job(Channel ch, FullHttpRequest req) {
            if (!req.decoderResult().isSuccess()) return () -> reject(ch, "Bad request");
            try {
                return new Exchange(ch, req, new URI(req.uri()))::run; // "//api/v1/x": authority "api", as the JDK parses it
            } catch (URISyntaxException e) { return () -> reject(ch, "Bad request URI"); }
        }

        @Override public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) { ctx.close(); }
    }

    /** 400 and close, as the JDK's server answers a request it can't read. */
    private static void reject(Channel ch, String msg) {
        FullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.BAD_REQUEST,
                Unpooled.copiedBuffer("<h1>400 Bad Request</h1>" + msg, StandardCharsets.UTF_8));
        res.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/html").set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE);
        HttpUtil.setContentLength(res, res.content().readableBytes());
        ch.writeAndFlush(res).addListener(ChannelFutureListener.CLOSE);
    }

    /** One request and its answer as com.sun.net.httpserver hands them to a handler; the answer is sent whole, with its length,
     *  when its body or the exchange is closed (right away for a length of -1: no body). */
    private class Exchange extends HttpExchange {
        private final Channel ch;
        private final URI uri;
        private final String method, protocol;
        private final boolean keepAlive;
        private final Headers requestHeaders = new Headers(), responseHeaders = new Headers();
        private final Map<String, Object> attributes = new HashMap<>();
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream() { @Override public void close() { finish(); } };
        private InputStream in;
        private OutputStream out = buf;
        private int status = -1;
        private boolean sent;

        Exchange(Channel ch, FullHttpRequest req, URI uri) {
            this.ch = ch;
            this.uri = uri;
            method = req.method().name();
            protocol = req.protocolVersion().text();
            keepAlive = HttpUtil.isKeepAlive(req);
            for (Map.Entry<String, String> h : req.headers()) requestHeaders.add(h.getKey(), h.getValue());
            byte[] body = new byte[req.content().readableBytes()];
            req.content().getBytes(req.content().readerIndex(), body);
            in = new ByteArrayInputStream(body);
        }

        void run() {
            try { handler.handle(this); close(); }
            catch (Throwable t) { synchronized (this) { if (!sent) { sent = true; ch.close(); } } } // as the JDK's server: the connection is closed
        }

        private synchronized void finish() {
            if (sent || status < 0) return;
            sent = true;
            byte[] b = buf.toByteArray();
            FullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(status), Unpooled.wrappedBuffer(b));
            responseHeaders.forEach((k, vs) -> res.headers().add(k, vs));
            if (status >= 200 && status != 204 && status != 304) HttpUtil.setContentLength(res, b.length);
            HttpUtil.setKeepAlive(res, keepAlive);
            ChannelFuture f = ch.writeAndFlush(res);
            if (!keepAlive) f.addListener(ChannelFutureListener.CLOSE);
        }

        @Override public synchronized void sendResponseHeaders(int rCode, long responseLength) throws IOException {
            if (status >= 0) throw new IOException("headers already sent");
            status = rCode;
            if (responseLength < 0 || rCode == 204 || rCode == 304) finish();
        }

        /** Sends the answer (closes the connection if none was begun). */
        @Override public void close() {
            if (status < 0) { ch.close(); return; }
            finish();
        }

        @Override public Headers getRequestHeaders() { return requestHeaders; }
        @Override public Headers getResponseHeaders() { return responseHeaders; }
        @Override public URI getRequestURI() { return uri; }
        @Override public String getRequestMethod() { return method; }
        @Override public HttpContext getHttpContext() { return null; } // one handler for every path: no contexts
        @Override public InputStream getRequestBody() { return in; }
        @Override public OutputStream getResponseBody() { return out; }
        @Override public int getResponseCode() { return status; }
        @Override public InetSocketAddress getRemoteAddress() { return (InetSocketAddress) ch.remoteAddress(); }
        @Override public InetSocketAddress getLocalAddress() { return (InetSocketAddress) ch.localAddress(); }
        @Override public String getProtocol() { return protocol; }
        @Override public Object getAttribute(String name) { return attributes.get(name); }
        @Override public void setAttribute(String name, Object value) { attributes.put(name, value); }
        @Override public void setStreams(InputStream i, OutputStream o) { if (i != null) in = i; if (o != null) out = o; }
        @Override public HttpPrincipal getPrincipal() { return null; }
    }
}
