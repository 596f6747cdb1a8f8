package com.novell.sentinel.client.bean.java;

import com.novell.sentinel.client.bean.BeanMetaData;
import com.novell.sentinel.client.bean.BeanSerializationException;
import com.novell.sentinel.client.bean.BeanTransporterBase;
import com.novell.sentinel.client.bean.OnBeanCount;
import com.novell.sentinel.client.bean.OnBeanDelete;
import com.novell.sentinel.client.bean.OnBeanLoad;
import com.novell.sentinel.client.bean.OnBeanPageLoad;
import com.novell.sentinel.client.bean.OnBeanPost;
import com.novell.sentinel.client.bean.OnBeanPut;
import com.novell.sentinel.client.bean.OnOctetStreamLoad;
import com.novell.sentinel.client.bean.PagedBeanCollection;
import com.novell.sentinel.client.bean.SentinelBean;
import com.novell.sentinel.client.http.HttpException;
import com.novell.sentinel.client.http.HttpRequestor;
import com.novell.sentinel.uri.UriConstructorFactory;

/**
 * Each method turns a callback call on the base transporter into a return value or a thrown
 * exception. The result is read as soon as the base call returns. This only works when the
 * requestor has already called the handler by then, as HttpRequestorSyncJava does on the calling
 * thread. With a queued requestor the callback may not have run yet, and the method returns the
 * default value.
 */
public abstract class BeanTransporterSyncBase<B extends SentinelBean, P>
extends      BeanTransporterBase<B, P>
implements   BeanTransporterSync<B>
{
    @SuppressWarnings("unchecked")
    protected BeanTransporterSyncBase( BeanMetaData<? extends B> _beanMD
                                     , HttpRequestor<P> _requestor
                                     , UriConstructorFactory _urlFactory
                                     )
    {
        // The metadata is for a subtype of B, but the base class wants exactly B. It is only used
        // to produce beans that are read as B, so the unchecked cast is tolerated.
        super( (BeanMetaData<B>)_beanMD, _requestor, _urlFactory );
    }

    @Override
    public long count() throws HttpException
    {
        // The cast picks the String overload. An absent query counts every bean.
        return count( (String)null );
    }

    @Override
    public long count( final String _query ) throws HttpException
    {
        /*
         * Create an array for the result to allow as a final local variable for
         * use in an anonymous class.
         */
        final long[] result = new long[1];
        /*
         * Create a variable for the exception to allow as a final local
         * variable for use in an anonymous class.
         */
        final HttpException[] exception = new HttpException[1];

        // If neither callback has run when this returns, the result is zero and nothing is thrown.
        super.count( _query, new OnBeanCount()
        {
            @Override
            public void onError( HttpException _exception )
            {
                exception[0] = _exception;
            }

            @Override
            public void onCount( long _count )
            {
                result[0] = _count;
            }
        } );

        // The error is checked before the result, so a stored error wins even if onCount was also
        // called.
        if (exception[0] != null)
        {
            throw exception[0];
        }

        return result[0];
    }

    @Override
    public PagedBeanCollection<B> listFromURL( String _url ) throws HttpException
    {
        // Integer.MAX_VALUE asks for everything in one page.
        return listFromURL( _url, Integer.MAX_VALUE, null );
    }

    @Override
    public PagedBeanCollection<B> listFromURL( String _url
                                             , int _pageSize
                                             , Iterable<String> _fields
                                             )
    throws HttpException
    {
        // The count is left unchanged unless the caller asks otherwise.
        return listFromURL( _url, _pageSize, _fields, false );
    }

    @Override
    public PagedBeanCollection<B> listFromURL( String _url
                                             , int _pageSize
                                             , Iterable<String> _fields
                                             , boolean _changeCount
                                             )
    throws HttpException
    {
        /*
         * Create an array for the result to allow it as a final local variable
         * for use in an anonymous class.
         */
        @SuppressWarnings("unchecked")
        final PagedBeanCollection<B>[] result = new PagedBeanCollection[1];
        /*
         * Create a variable for the exception to allow as a final local
         * variable for use in an anonymous class.
         */
        final HttpException[] exception = new HttpException[1];

        // If no callback has run by the time this returns, the method returns null.
        super.listFromURL( _url, _pageSize, _fields, _changeCount, new OnBeanPageLoad<B>()
        {
            @Override
            public void onError( HttpException _exception )
            {
                exception[0] = _exception;
            }

            @Override
            public void onLoad( PagedBeanCollection<B> _page )
            {
                result[0] = _page;
            }
        } );

        if (exception[0] != null)
        {
            throw exception[0];
        }

        return result[0];
    }

    @Override
    public PagedBeanCollection<B> list( String _query
                                      , int _pageSize
                                      , Iterable<String> _fields
                                      )
    throws HttpException
    {
        return list( _query, _pageSize, _fields, false );
    }

    @Override
    public PagedBeanCollection<B> list( String _query
                                      , int _pageSize
                                      , Iterable<String> _fields
                                      , boolean _changeCount
                                      )
    throws HttpException
    {
        /*
         * Create an array for the result to allow it as a final local variable
         * for use in an anonymous class.
         */
        @SuppressWarnings("unchecked")
        final PagedBeanCollection<B>[] result = new PagedBeanCollection[1];
        /*
         * Create a variable for the exception to allow as a final local
         * variable for use in an anonymous class.
         */
        final HttpException[] exception = new HttpException[1];

        // As with listFromURL, the page is null if the handler has not run by the time this
        // returns.
        super.list(_query, _pageSize, _fields, _changeCount, new OnBeanPageLoad<B>()
        {
            @Override
            public void onError( HttpException _exception )
            {
                exception[0] = _exception;
            }

            @Override
            public void onLoad( PagedBeanCollection<B> _page )
            {
                result[0] = _page;
            }
        } );

        if (exception[0] != null)
        {
            throw exception[0];
        }

        return result[0];
    }

    @Override
    public PagedBeanCollection<B> list() throws HttpException
    {
        // A null query and null fields mean all beans and default fields.
        return list( null, Integer.MAX_VALUE, null, false );
    }

    @Override
    public B get( String _url, Iterable<String> _fields ) throws HttpException
    {
        /*
         * Create an array for the result to allow it as a final local variable
         * for use in an anonymous class.
         */
        @SuppressWarnings("unchecked")
        final B[] result = (B[]) new SentinelBean[1];
        /*
         * Create a variable for the exception to allow as a final local
         * variable for use in an anonymous class.
         */
        final HttpException[] exception = new HttpException[1];

        super.get( _url, _fields, new OnBeanLoad<B>()
        {
            @Override
            public void onError( HttpException _exception )
            {
                exception[0] = _exception;
            }

            @Override
            public void onLoad( B _bean )
            {
                result[0] = _bean;
            }
        } );

        if (exception[0] != null)
        {
            throw exception[0];
        }

        // Null when the handler has not run, or when it reported no bean.
        return result[0];
    }

    @Override
    public byte[] getOctetData( String _url ) throws HttpException
    {
        /*
         * Create an array for the result to allow it as a final local variable
         * for use in an anonymous class.
         */
        final byte[][] result = new byte[1][];
        /*
         * Create a variable for the exception to allow as a final local
         * variable for use in an anonymous class.
         */
        final HttpException[] exception = new HttpException[1];

        // Uses the octet-stream load, so the body comes back as raw bytes and is not parsed.
        super.get( _url, new OnOctetStreamLoad()
        {
            @Override
            public void onError( HttpException _exception )
            {
                exception[0] = _exception;
            }

            @Override
            public void onLoad( byte[] _data )
            {
                result[0] = _data;
            }
        } );

        if ( exception[0] != null )
        {
            throw exception[0];
        }

        return result[0];
    }

    @Override
    public void put( B _bean ) throws BeanSerializationException, HttpException
    {
        /*
         * Create a variable for the exception to allow as a final local
         * variable for use in an anonymous class.
         */
        final HttpException[] exception = new HttpException[1];

        // Only errors matter here. Success needs no result, so returning without an exception
        // means success.
        super.put( _bean, new OnBeanPut()
        {
            @Override
            public void onError( HttpException _exception )
            {
                exception[0] = _exception;
            }

            @Override
            public void onSuccess()
            {
                // No Op.
            }
        } );

        if (exception[0] != null)
        {
            throw exception[0];
        }
    }

    @Override
    public void put( String _url, byte[] _data ) throws HttpException
    {
        /*
         * Create a variable for the exception to allow as a final local
         * variable for use in an anonymous class.
         */
        final HttpException[] exception = new HttpException[1];

        super.put( _url, _data, new OnBeanPut()
        {
            @Override
            public void onError( HttpException _exception )
            {
                exception[0] = _exception;
            }

            @Override
            public void onSuccess()
            {
                // No Op.
            }
        } );

        if ( exception[0] != null )
        {
            throw exception[0];
        }
    }

    @Override
    public String post( B _bean ) throws BeanSerializationException, HttpException
    {
        /*
         * Create an array for the result to allow it as a final local variable
         * for use in an anonymous class.
         */
        final String[] result = new String[1];
        /*
         * Create a variable for the exception to allow as a final local
         * variable for use in an anonymous class.
         */
        final HttpException[] exception = new HttpException[1];

        // Returns the URL reported by onSuccess, or null if no callback has run.
        super.post( _bean, new OnBeanPost()
        {
            @Override
            public void onError( HttpException _exception )
            {
                exception[0] = _exception;
            }

            @Override
            public void onSuccess( String _url )
            {
                result[0] = _url;
            }
        } );

        if (exception[0] != null)
        {
            throw exception[0];
        }

        return result[0];
    }

    public void delete( final String _url ) throws HttpException
    {
        /*
         * Create a variable for the exception to allow as a final local
         * variable for use in an anonymous class.
         */
        final HttpException[] exception = new HttpException[1];

        super.delete( _url, new OnBeanDelete()
        {
            @Override
            public void onError( HttpException _exception )
            {
                exception[0] = _exception;
            }

            @Override
            public void onSuccess()
            {
                // No Op
            }
        });

        if ( exception[0] != null )
        {
            throw exception[0];
        }
    }

    @Override
    public void delete( B _bean ) throws HttpException
    {
        // _bean must not be null, and its link is the URL deleted.
        delete( _bean.getLink() );
    }

    @Override
    public void cleanup( final String _deleteUrl ) throws HttpException
    {
        /*
         * Create a variable for the exception to allow as a final local
         * variable for use in an anonymous class.
         */
        final HttpException[] exception = new HttpException[1];

        // Has the same error-only callback pattern as delete, but goes through the base cleanup
        // with the given delete URL.
        super.cleanup( _deleteUrl, new OnBeanDelete()
        {
            @Override
            public void onError( HttpException _exception )
            {
                exception[0] = _exception;
            }

            @Override
            public void onSuccess()
            {
                // No Op
            }
        } );

        if ( exception[0] != null )
        {
            throw exception[0];
        }
    }
}
