/*
 * Carries out each BeanTransporter call as a single request through the HttpRequestor. The URL is
 * either built from the collection URL given by the UriConstructorFactory or taken as passed in,
 * with query items added. An Answer reads the reply through the subclass's converters before
 * calling the caller's callback. Any exception while reading the reply is handed to the callback's
 * onError, so each callback learns the outcome through its own success method or onError. A bean
 * that cannot be serialized for put or post makes the call throw before any request is sent.
 */
package com.novell.sentinel.client.bean;

import com.novell.sentinel.client.http.HttpException;
import com.novell.sentinel.client.http.HttpRequestMethod.HttpMethod;
import com.novell.sentinel.client.http.HttpRequestor;
import com.novell.sentinel.client.http.HttpResultHandler;
import com.novell.sentinel.uri.GenericURI;
import com.novell.sentinel.uri.UriConstructor;
import com.novell.sentinel.uri.UriConstructorFactory;

/**
 * Carries out the transporter calls through an HttpRequestor. Subclasses turn the requestor's
 * documents (P) into beans, pages, URLs and counts, and beans into documents.
 *
 * @param <B> type of the beans
 * @param <P> the requestor's document type
 */
public abstract class BeanTransporterBase<B extends SentinelBean, P> implements BeanTransporter<B> {

    private final BeanMetaData<? extends B> beanMD;

    private final HttpRequestor<P> requestor;

    /**
     * Called anew each time a request needs the collection URL; the query items are then set on
     * the constructor it returns.
     */
    private final UriConstructorFactory urlFactory;

    protected BeanTransporterBase(BeanMetaData<? extends B> beanMD, HttpRequestor<P> requestor, UriConstructorFactory urlFactory) {
        this.beanMD = beanMD;
        this.requestor = requestor;
        this.urlFactory = urlFactory;
    }

    public BeanMetaData<? extends B> getBeanMD() {
        return beanMD;
    }

    /**
     * The answer of a request could not be read.
     */
    public static class ParseException extends Exception {
        public ParseException(Throwable cause) {
            super(cause);
        }
    }

    protected abstract PagedBeanCollection<B> createPage(P result) throws BeanSerializationException;

    protected abstract B createBean(P result) throws BeanSerializationException;

    /**
     * Turns a bean into the requestor's document type, used as the body of PUT and POST.
     */
    protected abstract P createParser(B bean) throws BeanSerializationException;

    protected abstract String parseURL(P result) throws ParseException;

    protected abstract long parseCount(P result) throws ParseException;

    /**
     * Reads an answer and hands it on. A failure to read it is passed to the callback as an
     * HttpException.
     */
    private abstract static class Answer<T> implements HttpResultHandler<T> {
        abstract void read(T result) throws Exception;

        /**
         * This also catches an exception thrown by the caller's own success method inside read,
         * and reports it to the same callback's onError.
         */
        public void onSuccess(T result) {
            try {
                read(result);
            } catch (Exception e) {
                onError(new HttpException(e));
            }
        }
    }

    public void count(String query, final OnBeanCount onCount) {
        // Always asks for count=true; the filter item is added only when a query is given.
        UriConstructor uri = urlFactory.create().setQueryItem("count", "true");
        if (query != null)
            uri.setQueryItem("filter", query);
        requestor.request(HttpMethod.GET, uri.toString(), new Answer<P>() {
            void read(P result) throws Exception {
                onCount.onCount(parseCount(result));
            }

            public void onError(HttpException e) {
                onCount.onError(e);
            }
        });
    }

    public void list(String query, int pageSize, Iterable<String> fields, boolean changeCount, OnBeanPageLoad<B> onLoad) {
        // Only the filter is set here; pagesize, fields and changecount are added by listFromURL.
        UriConstructor uri = urlFactory.create();
        if (query != null)
            uri.setQueryItem("filter", query);
        listFromURL(uri.toString(), pageSize, fields, changeCount, onLoad);
    }

    public void listFromURL(String url, int pageSize, Iterable<String> fields, boolean changeCount, final OnBeanPageLoad<B> onLoad) {
        // Adds a fields item when fields is not null, then pagesize, and changecount only when it
        // is true.
        GenericURI uri = withFields(url, fields);
        uri.setQueryItem("pagesize", String.valueOf(pageSize));
        if (changeCount)
            uri.setQueryItem("changecount", "true");
        requestor.request(HttpMethod.GET, uri.toString(), new Answer<P>() {
            void read(P result) throws Exception {
                onLoad.onLoad(createPage(result));
            }

            public void onError(HttpException e) {
                onLoad.onError(e);
            }
        });
    }

    public void get(String url, Iterable<String> fields, final OnBeanLoad<B> onLoad) {
        // The reply becomes one bean through createBean; a rejected document reaches onError.
        requestor.request(HttpMethod.GET, withFields(url, fields).toString(), new Answer<P>() {
            void read(P result) throws Exception {
                onLoad.onLoad(createBean(result));
            }

            public void onError(HttpException e) {
                onLoad.onError(e);
            }
        });
    }

    public void get(String url, final OnOctetStreamLoad onLoad) {
        // An octet request: the raw bytes go to the callback without any conversion.
        requestor.octetRequest(HttpMethod.GET, url, new Answer<byte[]>() {
            void read(byte[] result) {
                onLoad.onLoad(result);
            }

            public void onError(HttpException e) {
                onLoad.onError(e);
            }
        });
    }

    public void put(B bean, final OnBeanPut onPut) throws BeanSerializationException {
        // The target is the bean's own link. createParser runs before the request, so its
        // BeanSerializationException reaches the caller directly.
        requestor.request(HttpMethod.PUT, bean.getLink(), createParser(bean), new Answer<P>() {
            void read(P result) {
                onPut.onSuccess();
            }

            public void onError(HttpException e) {
                onPut.onError(e);
            }
        });
    }

    public void put(String url, byte[] data, final OnBeanPut onPut) {
        requestor.octetRequest(HttpMethod.PUT, url, data, new Answer<byte[]>() {
            void read(byte[] result) {
                onPut.onSuccess();
            }

            public void onError(HttpException e) {
                onPut.onError(e);
            }
        });
    }

    public void post(B bean, final OnBeanPost onPost) throws BeanSerializationException {
        // POST goes to the collection URL, and the reply is read for the new object's URL.
        requestor.request(HttpMethod.POST, urlFactory.create().toString(), createParser(bean), new Answer<P>() {
            void read(P result) throws Exception {
                onPost.onSuccess(parseURL(result));
            }

            public void onError(HttpException e) {
                onPost.onError(e);
            }
        });
    }

    public void delete(String url, final OnBeanDelete onDelete) {
        // The reply body is not read; success only confirms the request completed.
        requestor.request(HttpMethod.DELETE, url, new Answer<P>() {
            void read(P result) {
                onDelete.onSuccess();
            }

            public void onError(HttpException e) {
                onDelete.onError(e);
            }
        });
    }

    public void cleanup(String deleteUrl, OnBeanDelete onDelete) {
        // Carried out as a plain delete of the given URL.
        delete(deleteUrl, onDelete);
    }

    /**
     * The URL with one fields=name item a field, when fields is not null.
     */
    private static GenericURI withFields(String url, Iterable<String> fields) {
        // With null fields the URL is used as given.
        GenericURI uri = new GenericURI(url);
        if (fields != null)
            uri.setQueryItem("fields", fields);
        return uri;
    }
}
