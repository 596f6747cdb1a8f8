/*
 * Declares blocking operations on server beans of type B: counting, paged listing by query or by
 * URL, loading one bean or raw bytes, updating, creating and deleting. Each one returns its result
 * or throws HttpException directly instead of reporting through a callback.
 * BeanTransporterSyncBase implements it by giving each call a callback that stores the outcome,
 * then returning or rethrowing that outcome after the call.
 */
package com.novell.sentinel.client.bean.java;

import com.novell.sentinel.client.bean.BeanSerializationException;
import com.novell.sentinel.client.bean.PagedBeanCollection;
import com.novell.sentinel.client.bean.SentinelBean;
import com.novell.sentinel.client.http.HttpException;

public interface BeanTransporterSync<B extends SentinelBean>
{
    /**
     * In BeanTransporterSyncBase this is count with a null query.
     */
    public long count() throws HttpException;
    public long count( String _query ) throws HttpException;
    /**
     * BeanTransporterSyncBase passes Integer.MAX_VALUE as page size, null fields and false for
     * _changeCount.
     */
    public PagedBeanCollection<B> listFromURL( String _url ) throws HttpException;
    public PagedBeanCollection<B> listFromURL( String _url
                                             , int _pageSize
                                             , Iterable<String> _fields
                                             )
    throws HttpException;
    public PagedBeanCollection<B> listFromURL( String _url
                                             , int _pageSize
                                             , Iterable<String> _fields
                                             , boolean _changeCount
                                             )
    throws HttpException;
    public PagedBeanCollection<B> list( String _query
                                      , int _pageSize
                                      , Iterable<String> _fields
                                      )
    throws HttpException;
    public PagedBeanCollection<B> list( String _query
                                      , int _pageSize
                                      , Iterable<String> _fields
                                      , boolean _changeCount
                                      )
    throws HttpException;
    /**
     * BeanTransporterSyncBase passes a null query with the same defaults as the one-argument
     * listFromURL.
     */
    public PagedBeanCollection<B> list() throws HttpException;
    public B get( String _url, Iterable<String> _fields ) throws HttpException;
    
    public byte[] getOctetData( String _url ) throws HttpException;
    public void put( B _bean ) throws BeanSerializationException, HttpException ;
    public void put( String _url, byte[] _data ) throws HttpException;
    /**
     * Returns the URL that the post callback reports on success.
     */
    public String post( B _bean ) throws BeanSerializationException, HttpException;
    public void delete( String _url ) throws HttpException;
    /**
     * BeanTransporterSyncBase deletes the URL returned by the bean's getLink.
     */
    public void delete( B _bean ) throws HttpException;
    
    public void cleanup( String _deleteUrl ) throws HttpException;
}
