/*
 * A blocking transporter for Sentinel beans whose responses are JSON. Each of the five overridden
 * hooks (page, bean, parser, URL and count) forwards to one JSONTransporterMethods instance, so
 * the JSON conversion lives there. The superclass keeps the bean metadata, HTTP requestor and URL
 * factory passed in.
 */
package com.novell.sentinel.json.java;

import com.novell.sentinel.client.bean.BeanMetaData;
import com.novell.sentinel.client.bean.BeanSerializationException;
import com.novell.sentinel.client.bean.BeanTransporterBase;
import com.novell.sentinel.client.bean.PagedBeanCollection;
import com.novell.sentinel.client.bean.SentinelBean;
import com.novell.sentinel.client.bean.java.BeanTransporterSyncBase;
import com.novell.sentinel.client.bean.json.JSONTransporterMethods;
import com.novell.sentinel.client.http.HttpRequestor;
import com.novell.sentinel.json.JSONParser;
import com.novell.sentinel.uri.UriConstructorFactory;

/**
 * A synchronous (blocking) transporter for Sentinel response objects encoded in
 * JSON format.
 * 
 * @param <B> A generated subclass of {@link SentinelBean} that represents a
 *            Sentinel response object.
 */
public class BeanTransporterJSONSync<B extends SentinelBean> extends
        BeanTransporterSyncBase<B, JSONParser>
{
    /**
     * Set once in the constructor and shared by every hook below.
     */
    private final JSONTransporterMethods<B> methodImpl;
    
    /**
     * super(...) must run first so that getBeanMD() can be called. Passing this hands the helper
     * the transporter before its constructor has returned.
     */
    public BeanTransporterJSONSync(
            final BeanMetaData<? extends B> _beanMD,
            final HttpRequestor<JSONParser> _requestor,
            final UriConstructorFactory _urlFactory) {
        super(_beanMD, _requestor, _urlFactory);
        
        methodImpl = new JSONTransporterMethods<B>(getBeanMD(), this);
    }

    @Override
    protected PagedBeanCollection<B> createPage(JSONParser _parser) throws
            BeanSerializationException {
        return methodImpl.createPage(_parser);
    }

    @Override
    protected B createBean(JSONParser _parser) throws
            BeanSerializationException {
        return methodImpl.createBean(_parser);
    }

    @Override
    protected JSONParser createParser(B _bean) throws
            BeanSerializationException {
        return methodImpl.createParser(_bean);
    }

    @Override
    protected String parseURL(JSONParser _parser) throws
            BeanTransporterBase.ParseException {
        return methodImpl.parseURL(_parser);
    }

    @Override
    protected long parseCount(JSONParser _parser) throws
            BeanTransporterBase.ParseException {
        return methodImpl.parseCount(_parser);
    }
}
