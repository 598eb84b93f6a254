package com.dordavan.sex.socket;

public class SocketEngineFactory {
    private SocketEngine socketEngine;

    private Communicator communicator;

    private String ip;
    private int port;

    public SocketEngineFactory(Communicator communicator) {
        this.communicator = communicator;
        socketEngine = new SocketEngine(communicator);
        ip = "msg.server.example";
        port = 5555;
    }

    public void setIpAndPort(String ip,int port)
    {
        this.ip = ip;
        this.port = port;
    }

    public SocketEngine getSocketEngine() {
        return socketEngine;
    }

    /**
     * Connects lazily, so a send on a closed engine, or on one whose close was deferred, first
     * tries ip:port. Returns false if the engine is still closed after the attempt. Write
     * exceptions propagate to the caller.
     */
    public boolean sendData(byte[] data) throws Exception {
        if (!socketEngine.isConned.get() || socketEngine.shouldCloseConn.get()) {
            socketEngineOpenConn();
        }

        return socketEngine.send(data) != SocketEngine.SOCKETENGINE_ERROR_CONNCLOSED;
    }

    public boolean isConned()
    {
        return socketEngine.isConned.get();
    }
    public void closeConn(CloseConnReason reason) {
        socketEngine.closeConn(reason);
    }

    protected boolean socketEngineOpenConn()
    {
        // An empty host or a non-positive port skips opening, and the following send then reports
        // failure.
        if (ip.length() <= 0 || port <= 0)
        {
            return false;
        }


        EndPoint endPoint = new EndPoint(ip, port);
        socketEngine.open(endPoint, communicator.respHandler);

        return true;

    }
}
