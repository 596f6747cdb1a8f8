/*
 * Runs HTTP requests on a pool of worker threads shared by every instance in the JVM. request and
 * octetRequest wrap each call with its requestor and handler and put it on one static queue. A
 * worker takes it, sends it through the owning instance's issueRequest or issueOctetRequest, and
 * reports to the handler on that worker thread. Construction starts the pool if none is running
 * and adds to a shared use count; shutdown lowers the count, and the call that brings it to zero
 * queues one end marker per worker so each worker exits.
 */
package com.novell.sentinel.client.http.java;

import com.novell.sentinel.client.http.HttpException;
import com.novell.sentinel.client.http.HttpRequestMethod.HttpMethod;
import com.novell.sentinel.client.http.HttpRequestor;
import com.novell.sentinel.client.http.HttpResultHandler;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class issues HTTP requests asynchronously on a shared pool of worker
 * threads.
 */
public abstract class HttpRequestorAsyncJava<T>
extends      JavaRequestorBase<T>
implements   HttpRequestor<T>
{
    /**
     * Prefix of worker names; workers are numbered from 1, so with two workers the names end in _1
     * and _2.
     */
    private static final String THREAD_NAME = "HttpRequestorAsyncJava_";
    
    /**
     * Pool size used when setMaxThreads is not called before the first instance is built.
     */
    private static final int DEFAULT_MAX_THREADS = 1;
    
    /**
     * Lock guarding threadPool and maxThreads, so pool start, use-count increment and the last
     * shutdown do not interleave.
     */
    private static final Object GATE = new Object();
    
    /**
     * End marker compared by identity; the last shutdown queues one per worker, and a worker that
     * takes it returns.
     */
    protected static final HttpRequest<?> QUEUE_END = new QueueEnd();
    
    /**
     * Number of constructions minus shutdown calls made while a pool exists; the pool is stopped
     * when it reaches zero.
     */
    private static AtomicInteger threadPoolUseCount = new AtomicInteger( 0 );

    private static int maxThreads = DEFAULT_MAX_THREADS;
    
    /**
     * Null while no workers run; set by the first constructor and cleared by the last shutdown.
     */
    private static List<Thread> threadPool = null;
    
    /**
     * Static, so the requests of all instances go through one FIFO queue; it is created without a
     * capacity, so offer does not block. Requests queued while no worker runs wait here until a
     * later constructor starts workers.
     */
    private static BlockingQueue<HttpRequest<?>> requestQueue = new LinkedBlockingQueue<HttpRequest<?>>();
    
    /**
     * Takes effect for the next pool started; with a pool running it throws, so the number of end
     * markers queued at shutdown equals the number of workers started.
     */
    public static void setMaxThreads( int _maxThreads )
    {
        // Zero or negative counts are rejected before the lock is taken.
        if (_maxThreads < 1)
        {
            throw new IllegalArgumentException( "Maximum thread count must be at least 1." );
        }
        
        synchronized (GATE)
        {
            // The pool size is fixed from the first instance until the last shutdown.
            if (threadPool != null)
            {
                throw new IllegalStateException( "Maximum thread count may only be set before any instances are constructed." );
            }
            
            maxThreads = _maxThreads;
        }
    }
    
    /**
     * Starts the workers only when no pool exists, then counts this instance; both steps run under
     * GATE, so the last shutdown's recheck, also under GATE, sees this instance.
     */
    protected HttpRequestorAsyncJava()
    {
        super();

        synchronized (GATE)
        {
            if (threadPool == null)
            {
                Thread thread;
                
                threadPool = new LinkedList<Thread>();
                
                for (int i = 0; i < maxThreads; i++)
                {
                    // Each worker runs the same RequestorThread loop over the shared queue.
                    thread = new Thread( new RequestorThread(), THREAD_NAME + (i + 1) );
                    thread.start();
                    threadPool.add( thread );
                }
            }
            
            threadPoolUseCount.getAndIncrement();
        }
    }
    
    /**
     * Returns at once without waiting for the workers to finish.
     */
    public void shutdown()
    {
        shutdown( false );
    }
    
    /**
     * Does nothing when no pool exists; otherwise each call lowers the shared count once,
     * whichever instance makes it. With _wait true, the call that stops the pool blocks until
     * every worker has exited, and interrupts do not end the wait.
     */
    public void shutdown( boolean _wait )
    {
        synchronized (GATE)
        {
            if (threadPool == null)
            {
                return;
            }
        }
        
        // Decremented outside GATE; this value only decides whether to attempt the stop, which is
        // checked again under the lock.
        int remainingUseCount = threadPoolUseCount.decrementAndGet();
        
        if (remainingUseCount == 0)
        {
            synchronized (GATE)
            {
                // An instance constructed since the decrement uses the workers again, and another
                // last shutdown may have stopped them already.
                if (threadPool == null || threadPoolUseCount.get() != 0)
                {
                    return;
                }
                
                if (threadPool != null)
                {
                    for (int i = 0; i < maxThreads; i++)
                    {
                        // One marker per worker, so each worker stops after taking one; requests
                        // queued before the markers are still run because the queue is FIFO.
                        requestQueue.offer( QUEUE_END );
                    }
                }
                
                if (_wait)
                {
                    boolean waited;
                    do
                    {
                        waited = false;
                        
                        // Joins each live worker in turn and repeats the pass until a pass finds
                        // none alive.
                        for (Thread thread : threadPool)
                        {
                            if (thread.isAlive())
                            {
                                waited = true;
                                
                                try
                                {
                                    thread.join();
                                    /*
                                     * We don't care if we were interrupted
                                     * early. Once we get back to the beginning
                                     * of the loop, if there are any threads
                                     * down at the end of the list that are
                                     * still alive, we'll just start waiting
                                     * again. Once they all finish, we'll know.
                                     */
                                }
                                catch( InterruptedException _e )
                                {
                                    // No Op
                                }
                            }
                        }
                    }
                    while (waited);
                }
                
                // The next instance constructed starts new workers.
                threadPool = null;
            }
        }
    }
    
    @Override
    public void request( HttpMethod _method, String _url, HttpResultHandler<T> _resultHandler )
    {
        // Queues a request with no body.
        request( _method, _url, null, _resultHandler );
    }

    @Override
    public void request( HttpMethod _method, String _url, T _data, HttpResultHandler<T> _resultHandler )
    {
        // The request keeps this instance, so the worker calls this instance's issueRequest and
        // not that of another instance sharing the queue.
        HttpRequest<T> httpRequest = new HttpRequest<T>( this, _method, _url, _data, _resultHandler );

        // Returns before the request is sent; the handler is called later, on whichever worker
        // takes the request.
        requestQueue.offer( httpRequest );
    }

    @Override
    public void octetRequest( HttpMethod _method, String _url, HttpResultHandler<byte[]> _resultHandler )
    {
        octetRequest( _method, _url, null, _resultHandler );
    }

    @Override
    public void octetRequest( HttpMethod _method, String _url, byte[] _data, HttpResultHandler<byte[]> _resultHandler )
    {
        // Wrapped as OctetHttpRequest so the worker chooses issueOctetRequest and a byte[]
        // handler.
        HttpRequest<byte[]> httpRequest = new OctetHttpRequest( this, _method, _url, _data, _resultHandler );
        
        requestQueue.offer( httpRequest );
    }
    
    /**
     * Runs one request on a worker thread: an HttpException goes to onError as it is, and any
     * other Throwable is wrapped in a new HttpException. The outer catch also covers onSuccess, so
     * a handler whose onSuccess throws then gets onError as well.
     */
    @SuppressWarnings("unchecked")
    private void handleRequest( HttpRequest<?> _request )
    {
        try
        {
            try
            {
                if (!_request.isOctetData())
                {
                    // Unchecked cast; the data was passed as T to request on this same instance.
                    T result = issueRequest( _request.getMethod(), _request.getUrl(), (T)_request.getData() );
                    
                    ((HttpResultHandler<T>)_request.getHandler()).onSuccess( result );
                }
                else
                {
                    byte[] result = issueOctetRequest( _request.getMethod(), _request.getUrl(), (byte[])_request.getData() );
                    
                    ((HttpResultHandler<byte[]>)_request.getHandler()).onSuccess( result );
                }
            }
            catch( HttpException _e )
            {
                _request.getHandler().onError( _e );
            }
        }
        catch( Throwable _t )
        {
            _request.getHandler().onError( new HttpException( _t ) );
        }
    }
    
    private static class QueueEnd extends HttpRequest<Object>
    {
        @SuppressWarnings("unchecked")
        private QueueEnd()
        {
            // Built with no requestor or handler; it is never handled, because workers compare
            // each request they take with QUEUE_END first.
            super( null, HttpMethod.GET, null, null, null );
        }
    }
    
    private static class RequestorThread implements Runnable
    {
        @Override
        public void run()
        {
            // Only the end marker ends this loop; any Throwable, including an InterruptedException
            // from take, is dropped and the worker takes the next request.
            while (true)
            {
                try
                {
                    HttpRequest<?> request = requestQueue.take();
                    
                    if (request == QUEUE_END)
                    {
                        return;
                    }
                    
                    // Dispatches to the instance that queued the request, since the queue mixes
                    // the requests of all instances.
                    request.getRequestor().handleRequest( request );
                }
                catch( Throwable _t )
                {
                    // Keep the worker running.
                }
            }
        }
    }
    
    /**
     * Immutable record of one queued call; isOctetData tells the worker which issue method and
     * handler type to use.
     */
    private static class HttpRequest<P>
    {
        private final HttpRequestorAsyncJava<P> requestor;
        private final HttpMethod method;
        private final String url;
        private final P data;
        private final HttpResultHandler<P> handler;
        
        HttpRequest( HttpRequestorAsyncJava<P> _requestor
                   , HttpMethod _method
                   , String _url
                   , P _data
                   , HttpResultHandler<P> _handler
                   )
        {
            super();
            requestor = _requestor;
            method = _method;
            url = _url;
            data = _data;
            handler = _handler;
        }
        
        public HttpRequestorAsyncJava<P> getRequestor()
        {
            return requestor;
        }
        public HttpMethod getMethod()
        {
            return method;
        }
        public String getUrl()
        {
            return url;
        }
        public P getData()
        {
            return data;
        }
        public HttpResultHandler<P> getHandler()
        {
            return handler;
        }
        
        public boolean isOctetData()
        {
            return false;
        }
    }
    
    private static class OctetHttpRequest extends HttpRequest<byte[]>
    {
        @SuppressWarnings("unchecked")
        OctetHttpRequest( HttpRequestorAsyncJava<?> _requestor
                        , HttpMethod _method
                        , String _url
                        , byte[] _data
                        , HttpResultHandler<byte[]> _handler
                        )
        {
            // The requestor's type parameter is cast away; the worker handles this request through
            // isOctetData and issueOctetRequest, so the requestor's T is not used for it.
            super( (HttpRequestorAsyncJava<byte[]>)_requestor, _method, _url, _data, _handler );
        }
        
        @Override
        public boolean isOctetData()
        {
            return true;
        }
    }
}
