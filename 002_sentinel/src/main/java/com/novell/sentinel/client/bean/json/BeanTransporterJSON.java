package com.novell.sentinel.client.bean.json;

import com.novell.sentinel.client.bean.BeanMetaData;
import com.novell.sentinel.client.bean.BeanSerializationException;
import com.novell.sentinel.client.bean.BeanTransporterBase;
import com.novell.sentinel.client.bean.PagedBeanCollection;
import com.novell.sentinel.client.bean.SentinelBean;
import com.novell.sentinel.client.http.HttpRequestor;
import com.novell.sentinel.json.JSONParser;
import com.novell.sentinel.uri.UriConstructorFactory;

/**
 * Transports beans using JSON serialization. Delegates calls to JSONTransporterMethods
 *
 * @param <B> type of underlying SentinelBean
 */
public class BeanTransporterJSON<B extends SentinelBean> extends BeanTransporterBase<B, JSONParser> {

    /**
     * Every serialization and parsing hook below forwards to this object; it is assigned once, in
     * the constructor, and never replaced.
     */
    private final JSONTransporterMethods<B> methodImpl;

    /**
     * <p/>
     * Constructs a BeanTransporterJSON
     * </p>
     *
     * @param _beanMD    - bean meta data
     * @param _requestor - http requestor supporting SentinelJSON
     * @param _urlFactory - builds URL's
     */
    public BeanTransporterJSON(BeanMetaData<? extends B> _beanMD,  HttpRequestor<JSONParser> _requestor,  UriConstructorFactory _urlFactory) {
        super(_beanMD, _requestor, _urlFactory);
        // Runs after super(...) returns, so getBeanMD() reads state the base constructor has
        // already set; this transporter itself is passed to the helper as well.
        methodImpl = new JSONTransporterMethods<B>(getBeanMD(), this);
    }


    /**
     * Override this to make the implementation specific page a regular {@link com.novell.sentinel.client.bean.PagedBeanCollection}
     */
    @Override
    protected PagedBeanCollection<B> createPage(JSONParser parser) throws BeanSerializationException {
        // Page construction is left entirely to the helper; this class adds no JSON handling of
        // its own.
        return methodImpl.createPage(parser);
    }

    /**
     * Override this to make the implementation specific created bean a {@link SentinelBean}
     */
    @Override
    protected B createBean(JSONParser parser) throws BeanSerializationException {
        return methodImpl.createBean(parser);
    }

    /**
     * Override this to create a parser from the given bean
     */
    @Override
    protected JSONParser createParser(B bean) throws BeanSerializationException {
        return methodImpl.createParser(bean);
    }



    /**
     * Parses the result into a URL
     */
    @Override
    protected String parseURL(JSONParser parser) throws ParseException {
        // Failures here surface as ParseException rather than BeanSerializationException.
        return methodImpl.parseURL(parser);    
    }

    /**
     * Parses the result into a count
     */
    @Override
    protected long parseCount(JSONParser parser) throws ParseException {
        return methodImpl.parseCount(parser);
    }



}
