/*
 * Converts between SentinelBean objects and streams of JSON events, in both directions. To read, a
 * handler is installed on a JSONParser and parse is called. BeanHandler fills one bean from nested
 * objects, arrays and values, keeping a stack of saved bean, metadata and field contexts.
 * PageHandler, DeltasHandler, URLHandler, CountHandler and LinkHandler pick out pages of beans,
 * change counts, links and counts, and they hand bean objects to BeanHandler instances. To write,
 * BeanParser walks a bean and fires the same events at whatever handler is set, so its output has
 * the layout the handlers read: a "meta" object first, and maps as arrays of key/value objects.
 * Small private metadata classes describe the helper beans used for the meta, link, map-entry and
 * change-count objects.
 */
package com.novell.sentinel.client.bean.json;

import com.novell.sentinel.client.bean.BeanMetaData;
import com.novell.sentinel.client.bean.BeanSerializationException;
import com.novell.sentinel.client.bean.BeanTransporter;
import com.novell.sentinel.client.bean.BeanTransporterBase;
import com.novell.sentinel.client.bean.PagedBeanCollection;
import com.novell.sentinel.client.bean.SentinelBean;
import com.novell.sentinel.client.bean.field.BeanBeanFieldMetaData;
import com.novell.sentinel.client.bean.field.BeanCollectionFieldMetaData;
import com.novell.sentinel.client.bean.field.BeanCollectionValue;
import com.novell.sentinel.client.bean.field.BeanFieldMetaData;
import com.novell.sentinel.client.bean.field.BeanFieldMetaData.Type;
import com.novell.sentinel.client.bean.field.BeanMapFieldMetaData;
import com.novell.sentinel.client.bean.field.BeanMapValue;
import com.novell.sentinel.client.bean.field.BeanValue;
import com.novell.sentinel.json.DelegatingJSONHandlerImpl;
import com.novell.sentinel.json.JSONHandler;
import com.novell.sentinel.json.JSONParseException;
import com.novell.sentinel.json.JSONParser;
import com.novell.sentinel.json.NullJSONHandlerImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Support methods to transport {@link SentinelBean}s as JSON.
 */
public class JSONTransporterMethods<B extends SentinelBean>
{
	// Cached names.
	private static final String NAME_META		= "meta";		// Organizational
	private static final String NAME_TYPE		= "type";
	private static final String NAME_KEY		= "key";		// Organizational
	private static final String NAME_VALUE		= "value";		// Organizational
	private static final String NAME_NEXT		= "next";
	private static final String NAME_PREV		= "prev";
	private static final String NAME_HREF		= "@href";
	private static final String NAME_OBJECTS	= "objects";
	private static final String NAME_COUNT		= "count";
	/**
	 * Used both as the page-level name that introduces change counts and as the bean name of
	 * DeltasBeanMetaData.
	 */
	private static final String NAME_DELTAS		= "change-count";
	private static final String NAME_CREATED	= "created";
	private static final String NAME_DELETED	= "deleted";
	private static final String NAME_MODIFIED	= "modified";
	private static final String NAME_NAME		= "name";		// Organizational
	/**
	 * Bean name given to the metadata built for one map entry; each entry is read as an object
	 * with a "key" and a "value" field.
	 */
	private static final String NAME_MAP_ELEMENT = "_mapelement_";
	
	// Private data.
	private final BeanMetaData<? extends B> beanMD;
	/**
	 * Passed to every PagedBeanCollection that PageHandler creates.
	 */
	private final BeanTransporter<B> transporter;
	
	
	// Methods.
	
	/**
	 * Constructor.
	 */
	public JSONTransporterMethods(BeanMetaData<? extends B> _beanMD,
			BeanTransporter<B> _transporter)
	{
		beanMD		= _beanMD;
		transporter	= _transporter;
	}
	
	/**
	 * Returns the bean metadata.
	 * @return		the bean metadata.
	 */
	protected BeanMetaData<? extends B> getBeanMD()
	{
		return beanMD;
	}
	
	/**
	 * Returns the bean transporter.
	 * @return		the bean transporter.
	 */
	protected BeanTransporter<B> getTransporter()
	{
		return transporter;
	}

	/**
	 * Method for creating a page.
	 * @param parser			the parser.
	 * @return					the page.
	 * @throws BeanSerializationException	If an error occurs.
	 */
	public PagedBeanCollection<B> createPage(JSONParser parser) throws BeanSerializationException
	{
		// A fresh PageHandler collects beans, links and change counts while the parser runs. Any
		// Throwable is wrapped in a BeanSerializationException, including the IOExceptions the
		// handlers throw for unexpected names.
		try
		{
			PageHandler handler = new PageHandler();
			parser.setHandler(handler);
			parser.parse();
			return handler.getPage();
		}
		catch (Throwable t)
		{
			throw new BeanSerializationException(t);
		}
	}

	/**
	 * Method for creating a bean.
	 * @param parser			the parser.
	 * @return					the bean.
	 * @throws BeanSerializationException	If an error occurs.
	 */
	public B createBean(JSONParser parser) throws BeanSerializationException
	{
		try
		{
			// The bean is created before parsing so the handler fills it in place; the same object
			// is returned once parse completes.
			B bean = getBeanMD().newBean();
			JSONHandler handler = new BeanHandler(bean, getBeanMD());
			parser.setHandler(handler);
			parser.parse();
			return bean;
		}
		catch (Throwable t)
		{
			throw new BeanSerializationException(t);
		}
	}


	/**
	 * Create a JSON parser to generate JSON for a bean.
	 * @param bean				the bean.
	 * @return					the parser.
	 * @throws BeanSerializationException	If an error occurs.
	 */
	public JSONParser createParser(B bean) throws BeanSerializationException
	{
		// No text is parsed here: the returned object replays the bean as JSON events to whichever
		// handler is set on it, and its parse fails if none is set.
		return new BeanParser(bean);
	}

	/**
	 * Parse the URL string from the stream.
	 * The top-level object should have one element named "@href"
	 * @param parser			the parser.
	 * @return					the URL
	 * @throws BeanTransporterBase.ParseException	If an error occurs.
	 */
	public String parseURL(JSONParser parser) throws BeanTransporterBase.ParseException
	{
		// Only JSONParseException is wrapped here; unchecked exceptions pass through unchanged.
		try
		{
			URLHandler handler = new URLHandler();
			parser.setHandler(handler);
			parser.parse();
			return handler.getURL();
		}
		catch (JSONParseException e)
		{
			throw new BeanTransporterBase.ParseException(e);
		}
	}

	/**
	 * Parse an integer value from the stream.
	 * The top-level object should have one element named "count"
	 * @param parser			the parser.
	 * @return					the count
	 * @throws BeanTransporterBase.ParseException	If an error occurs.
	 */
	public long parseCount(JSONParser parser) throws BeanTransporterBase.ParseException
	{
		try
		{
			CountHandler handler = new CountHandler();
			parser.setHandler(handler);
			parser.parse();
			long count = handler.getCount();
			// The handler keeps -1 when no "count" value was seen, and that case is reported as 0;
			// a count actually read as -1 is also reported as 0.
			return count == -1 ? 0 : count;
		}
		catch (JSONParseException e)
		{
			throw new BeanTransporterBase.ParseException(e);
		}
	}


	// ------------------------------------------------------------------
	// Private classes.
	// ------------------------------------------------------------------

	/**
	 * A JSON handler to read page objects.
	 */
	private class PageHandler extends DelegatingJSONHandlerImpl
	{
		/**
		 * Collects the beans of the page together with its next and previous URLs and its change
		 * counts.
		 */
		private PagedBeanCollection<B> page;
		/**
		 * Nesting level of open objects and arrays: -1 before the outermost object, 0 inside it
		 * and 1 inside the "objects" array. An object that starts at level 1 is therefore one bean
		 * of the page.
		 */
		int depth = -1;
		/**
		 * Level that depth returns to when the current delegate's object closes; at that point the
		 * delegate is dropped.
		 */
		int delegateDepth;
		/**
		 * Bean being filled by the current BeanHandler delegate; it stays null for link and
		 * change-count delegates, so nothing is added to the page for those.
		 */
		B bean = null;
		
		PageHandler()
		{
			page = new PagedBeanCollection<B>(getTransporter());
		}
		
		PagedBeanCollection<B> getPage()
		{
			return page;
		}
		
		/* (non-Javadoc)
		 * @see com.novell.sentinel.json.DelegatingJSONHandlerImpl#startObject()
		 */
		@Override
		public JSONHandler startObject() throws IOException
		{
			// Trace for {"objects":[{...}]}: the outer object raises depth from -1 to 0 and the
			// array raises it to 1. The first element's startObject then sees depth 1 with no
			// delegate, so delegateDepth becomes 1 and depth becomes 2.
			if (depth == 1 && getDelegate() == null)
			{
				// This is an object to return.
				bean = getBeanMD().newBean();
				setDelegate(new BeanHandler(bean, getBeanMD()));
				delegateDepth = depth;
			}
			++depth;
			super.startObject();
			return this;
		}

		/* (non-Javadoc)
		 * @see com.novell.sentinel.json.DelegatingJSONHandlerImpl#endObject()
		 */
		@Override
		public JSONHandler endObject() throws IOException
		{
			// The close goes to the superclass first, so the delegate receives its own endObject
			// before it is removed.
			super.endObject();
			// Returning to delegateDepth means the delegated object has closed. For a bean element
			// depth goes from 2 to 1; for a "next", "prev" or change-count object it goes from 1
			// back to level 0, where its name was read.
			if (--depth == delegateDepth)
			{
				setDelegate(null);
				if (bean != null)
				{
					page.addBean(bean);
					bean = null;
				}
			}
			return this;
		}

		/* (non-Javadoc)
		 * @see com.novell.sentinel.json.JSONParser#startArray()
		 */
		@Override
		public JSONHandler startArray() throws IOException
		{
			// Arrays count as a level too; that is what places the elements of "objects" at level
			// 1.
			++depth;
			super.startArray();
			return this;
		}

		/* (non-Javadoc)
		 * @see com.novell.sentinel.json.JSONParser#endArray()
		 */
		@Override
		public JSONHandler endArray() throws IOException
		{
			super.endArray();
			--depth;
			return this;
		}

		/* (non-Javadoc)
		 * @see com.novell.sentinel.json.DelegatingJSONHandlerImpl#name(java.lang.String)
		 */
		@Override
		public JSONHandler name(String valueName) throws IOException
		{
			// Names inside a delegated object belong to the delegate. A name at page level chooses
			// a delegate for the value that follows; "objects" needs none because depth tracks its
			// array, and any other name aborts the page.
			if (getDelegate() != null)
				super.name(valueName);
			else if (NAME_NEXT.equals(valueName))
			{
				setDelegate(new LinkHandler(page, true));
				delegateDepth = depth;
			}
			else if (NAME_PREV.equals(valueName))
			{
				setDelegate(new LinkHandler(page, false));
				delegateDepth = depth;
			}
			else if (NAME_DELTAS.equals(valueName))
			{
				setDelegate(new DeltasHandler(page));
				delegateDepth = depth;
			}
			else if (!NAME_OBJECTS.equals(valueName))
			{
				throw new IOException("Unexpected named value: " + valueName);
			}
			return this;
		}
	}

	/**
	 * A JSON handler to read the next/previous page reference.
	 */
	private class LinkHandler extends NullJSONHandlerImpl
	{
		private final PagedBeanCollection<B> page;
		private final boolean isNext;
		private boolean want	= false;
		
		LinkHandler(PagedBeanCollection<B> _page, boolean _isNext)
		{
			page	= _page;
			isNext	= _isNext;
		}
		
		/* (non-Javadoc)
		 * @see com.novell.sentinel.json.NullJSONHandlerImpl#name(java.lang.String)
		 */
		@Override
		public JSONHandler name(String valueName) throws IOException
		{
			if (NAME_HREF.equals(valueName))
				want = true;
			return this;
		}
		
		/* (non-Javadoc)
		 * @see com.novell.sentinel.json.NullJSONHandlerImpl#stringValue(java.lang.String)
		 */
		@Override
		public JSONHandler stringValue(String value)
		{
			if (want)
			{
				// isNext decides whether the URL becomes the next-page link or the previous-page
				// link.
				if (isNext)
					page.setNextPageURL(value);
				else
					page.setPreviousPageURL(value);
				want = false;
			}
			return this;
		}
	}

	/**
	 * A JSON handler to read the change counts for a page.
	 */
	private class DeltasHandler extends DelegatingJSONHandlerImpl
	{
		private final PagedBeanCollection<B> page;
		/**
		 * Counts open objects within the change-count value; only the object that starts at level
		 * 0 is read into a DeltasBean.
		 */
		private int depth		= 0;
		private DeltasBean bean	= null;

		DeltasHandler(PagedBeanCollection<B> _page)
		{
			page = _page;
		}
		
		/* (non-Javadoc)
		 * @see com.novell.sentinel.json.DelegatingJSONHandlerImpl#startObject()
		 */
		@Override
		public JSONHandler startObject() throws IOException
		{
			// Only the outermost change-count object gets a new bean; objects nested inside it go
			// to the same BeanHandler.
			if (depth++ == 0)
			{
				// This is an object to return.
				bean = DeltasBeanMetaData.getInstance().newBean();
				setDelegate(new BeanHandler(bean, DeltasBeanMetaData.getInstance()));
			}
			super.startObject();
			return this;
		}

		/* (non-Javadoc)
		 * @see com.novell.sentinel.json.DelegatingJSONHandlerImpl#endObject()
		 */
		@Override
		public JSONHandler endObject() throws IOException
		{
			super.endObject();
			if (--depth == 0)
			{
				// The counts are copied only when the outer object closes, so every created,
				// deleted and modified member inside it has been read by then.
				page.setDeltaCounts(bean.getCreatedCount(), bean.getDeletedCount(), bean.getModifiedCount());
				bean = null;
				setDelegate(null);
			}
			return this;
		}
	}

	/**
	 * A handler that creates a bean.
	 */
	protected static class BeanHandler implements JSONHandler
	{
		/**
		 * Each entry saves the bean, metadata and field that were current before a nested object,
		 * an array or a link value was entered. Popping an entry restores that state, so the three
		 * fields below describe the innermost open object.
		 */
		private Stack<BeanContext> contextStack	= new Stack<BeanContext>();
		/**
		 * Bean that receives the values currently being read.
		 */
		private SentinelBean bean;
		private BeanMetaData<SentinelBean> beanMD;
		/**
		 * Field chosen by the last name event; it is reset to null once a scalar value is stored,
		 * and restored from the stack when a nested object or array closes.
		 */
		private BeanFieldMetaData fieldMD;

		/**
		 * Constructor.
		 * @param _bean		the initial bean.
		 * @param _beanMD	the bean's metadata.
		 */
		BeanHandler(SentinelBean _bean, BeanMetaData<? extends SentinelBean> _beanMD)
		{
			bean	= _bean;
			// Unchecked cast, so the handler can hold the metadata of any bean type as it
			// descends.
			beanMD	= (BeanMetaData<SentinelBean>)_beanMD;
		}
		
		/* (non-Javadoc)
		 * @see com.novell.sentinel.json.JSONHandler#startObject()
		 */
		public JSONHandler startObject() throws IOException
		{
			if (fieldMD != null)
			{
				// Only a bean, a map element or an element of a set or list of beans may be an
				// object. When fieldMD is null the object is the outermost one and fills the bean
				// given to the constructor.
				if (fieldMD.getType() != Type.BEAN && fieldMD.getType() != Type.MAP &&
					(fieldMD.getType() != Type.SET && fieldMD.getType() != Type.LIST ||
					((BeanCollectionFieldMetaData)fieldMD).getElementMD().getType() != Type.BEAN))
				{
					throw new IOException("Invalid value type for object '" + beanMD.getBeanName() + '\'');
				}
				// The enclosing bean and field are saved before switching, so endObject can attach
				// the finished sub-bean to them.
				contextStack.push(new BeanContext(bean, beanMD, fieldMD));
				if (fieldMD.getType() == Type.MAP)
				{
					// A map entry object is read into a helper bean whose "key" and "value" fields
					// take the map's key and value types.
					beanMD = getMapElementMD((BeanMapFieldMetaData)fieldMD);
				}
				else
				{
					beanMD = (BeanMetaData<SentinelBean>)fieldMD.getBeanMetaData();
				}
				// A new bean is created for every nested object, including each element of an
				// array of beans or map entries.
				bean = beanMD.newBean();
			}
			return this;
		}

		/* (non-Javadoc)
		 * @see com.novell.sentinel.json.JSONParser#endObject()
		 */
		public JSONHandler endObject() throws IOException
		{
			// An empty stack means the outermost object has closed; its bean is the one given to
			// the constructor and needs no attaching.
			if (!contextStack.isEmpty())
			{
				BeanContext context	= contextStack.pop();
				fieldMD				= context.getFieldMD();
				beanMD				= context.getBeanMD();
				SentinelBean subBean = bean;
				bean				= context.getBean();
				// The branch is chosen by the field that held the object: the shared meta field,
				// the link marker, a map field, or otherwise a field that collects sub-beans.
				if (fieldMD == MetaFieldMetaData.getInstance())
				{
					// Metadata only.  If we had an '@href' we need to save it as
					// the link value of the bean.
					String jsonType = subBean.getFieldNoNull(NAME_TYPE).getStringValue();
					if (jsonType != null && !bean.getBeanName().equals(jsonType))
						throw new IOException("Invalid bean type: " + jsonType);
					// The meta "@href" is stored only when the bean's metadata defines a "_LINK_"
					// field; otherwise it is dropped.
					BeanFieldMetaData linkFieldMD = beanMD.getFieldDefinition("_LINK_");
					if (linkFieldMD != null)
					{
						BeanValue value = linkFieldMD.newValue();
						value.setValue(subBean.getFieldNoNull(NAME_HREF).getStringValue());
						bean.setField("_LINK_", value);
					}
				}
				else if (fieldMD == LinkFieldMetaData.getInstance())
				{
					// A link value; the link field's own context is below.
					String linkValue = subBean.getFieldNoNull(NAME_HREF).getStringValue();
					// name() pushed an extra context for a LINK field, so a second pop is needed
					// to reach that field's own metadata before the URL is stored.
					context = contextStack.pop();
					fieldMD			= context.getFieldMD();
					BeanValue value	= bean.getBeanValue(fieldMD.getName());
					value.setValue(linkValue);
				}
				else if (fieldMD.getType() == Type.MAP)
				{
					// This is one element in a map.
					BeanValue value	= bean.getBeanValue(fieldMD.getName());
					// Example: the entry {"key":"a","value":"b"} ends here and adds a→b to the map
					// value that startArray set on the enclosing bean.
					value.addElement(((MapElementBean)subBean).getKey(), ((MapElementBean)subBean).getValue());
				}
				else
				{
					// This is one element in a collection.
					BeanValue value	= bean.getBeanValue(fieldMD.getName());
					value.addValue(subBean);
				}
			}
			return this;
		}

		/* (non-Javadoc)
		 * @see com.novell.sentinel.json.JSONParser#startArray()
		 */
		public JSONHandler startArray() throws IOException
		{
			// An array is valid only as the value of a set, list or map field; an array with no
			// preceding name, such as a bare top-level array, is rejected.
			if (fieldMD == null || 
				(fieldMD.getType() != BeanFieldMetaData.Type.SET &&
				 fieldMD.getType() != BeanFieldMetaData.Type.LIST &&
				 fieldMD.getType() != BeanFieldMetaData.Type.MAP))
			{
				throw new IOException("Invalid array in object type " + beanMD.getBeanName());
			}
			
			// The context is pushed without changing bean or field, so values read inside the
			// array still see the collection field.
			BeanContext context			= new BeanContext(bean, beanMD, fieldMD);
			contextStack.push(context);
			BeanValue fieldValue		= fieldMD.newValue();
			// A new empty value is set on the field; the elements that follow are added through
			// getField or getBeanValue on that field name.
			bean.setField(fieldMD.getName(), fieldValue);
			return this;
		}

		/* (non-Javadoc)
		 * @see com.novell.sentinel.json.JSONHandler#endArray()
		 */
		public JSONHandler endArray() throws IOException
		{
			try
			{
				// Any failure here is reported as an invalid array, including the
				// EmptyStackException from a close that has no matching open.
				BeanContext context	= contextStack.pop();
				bean				= context.getBean();
				beanMD				= context.getBeanMD();
				fieldMD				= context.getFieldMD();
				return this;
			}
			catch (Throwable t)
			{
				throw new IOException("Invalid array in object type " + beanMD.getBeanName());
			}
		}

		/* (non-Javadoc)
		 * @see com.novell.sentinel.json.JSONHandler#name(java.lang.String)
		 */
		public JSONHandler name(String valueName) throws IOException
		{
			// An unknown name is an error, except "meta", which maps to the shared meta field so
			// that the following object is read into a MetaFieldBean.
			fieldMD = beanMD.getFieldDefinition(valueName);
			if (fieldMD == null)
			{
				if (!NAME_META.equals(valueName))
					throw new IOException("Invalid value name '" + valueName + "' for object type '" + beanMD.getBeanName() + '\'');
				else
					fieldMD = MetaFieldMetaData.getInstance();
			}
			else if (fieldMD.getType() == Type.LINK)
			{
				// A LINK field expects an object that holds "@href". Its real field is saved on
				// the stack, and the marker field takes its place until endObject pops it again.
				contextStack.push(new BeanContext(bean, beanMD, fieldMD));
				fieldMD = LinkFieldMetaData.getInstance();
			}
			return this;
		}

		/* (non-Javadoc)
		 * @see com.novell.sentinel.json.JSONParser#stringValue(java.lang.String)
		 */
		public JSONHandler stringValue(String value) throws IOException
		{
			// A scalar field gets a new value and fieldMD is cleared. A set or list field keeps
			// fieldMD, so each following array element is appended to the existing value; elements
			// are skipped if the field holds no value.
			if (fieldMD.getType() != Type.SET && fieldMD.getType() != Type.LIST)
			{
				BeanValue fieldValue		= fieldMD.newValue();
				fieldValue.setValue(value);
				bean.setField(fieldMD.getName(), fieldValue);
				fieldMD = null;
			}
			else
			{
				BeanValue fieldValue	= bean.getField(fieldMD.getName());
				if (fieldValue != null)
					fieldValue.addValue(value);
			}
			return this;
		}

		/* (non-Javadoc)
		 * @see com.novell.sentinel.json.JSONParser#numberValue(java.lang.String)
		 */
		public JSONHandler numberValue(String numberValue) throws IOException
		{
			// Numbers arrive as text and are stored exactly like strings, passed to setValue of
			// the field's value.
			return stringValue(numberValue);
		}

		/* (non-Javadoc)
		 * @see com.novell.sentinel.json.JSONHandler#booleanValue(boolean)
		 */
		public JSONHandler booleanValue(boolean booleanValue) throws IOException
		{
			// Same split as stringValue, but the boolean goes to setValue and addValue without
			// being turned into text.
			if (fieldMD.getType() != Type.SET && fieldMD.getType() != Type.LIST)
			{
				BeanValue fieldValue		= fieldMD.newValue();
				fieldValue.setValue(booleanValue);
				bean.setField(fieldMD.getName(), fieldValue);
				fieldMD = null;
			}
			else
			{
				BeanValue fieldValue	= bean.getField(fieldMD.getName());
				if (fieldValue != null)
					fieldValue.addValue(booleanValue);
			}
			return this;
		}

		/* (non-Javadoc)
		 * @see com.novell.sentinel.json.JSONHandler#nullValue()
		 */
		public JSONHandler nullValue() throws IOException
		{
			// A null clears a scalar field instead of storing a value, but appends a null element
			// to a set or list.
			if (fieldMD.getType() != Type.SET && fieldMD.getType() != Type.LIST)
			{
				bean.clearField(fieldMD.getName());
			}
			else
			{
				BeanValue fieldValue	= bean.getField(fieldMD.getName());
				if (fieldValue != null)
					fieldValue.addValue((String)null);
			}
			return this;
		}
	}

	/**
	 * A JSON handler to read a link URL.
	 */
	private class URLHandler	extends DelegatingJSONHandlerImpl
	{
		/**
		 * Set either from the link of the bean read from an outermost object, or from a string
		 * value that arrives while no object is open.
		 */
		private String url		= null;
		private B bean			= null;
		int depth				= 0;

		public String getURL()
		{
			return url;
		}
		
		/* (non-Javadoc)
		 * @see com.novell.sentinel.json.DelegatingJSONHandlerImpl#startObject()
		 */
		@Override
		public JSONHandler startObject() throws IOException
		{
			// Every outermost object gets a new bean and BeanHandler; depth counts nesting so the
			// delegate is kept until that object closes.
			if (getDelegate() == null)
			{
				// This is an object to return.
				bean = getBeanMD().newBean();
				setDelegate(new BeanHandler(bean, getBeanMD()));
			}
			++depth;
			super.startObject();
			return this;
		}

		/* (non-Javadoc)
		 * @see com.novell.sentinel.json.DelegatingJSONHandlerImpl#endObject()
		 */
		@Override
		public JSONHandler endObject() throws IOException
		{
			super.endObject();
			if (--depth == 0)
			{
				// The URL is taken from the finished bean's link once the outermost object closes;
				// a later outermost object would replace it.
				url		= bean.getLink();
				bean	= null;
				setDelegate(null);
			}
			return this;
		}

		/* (non-Javadoc)
		 * @see com.novell.sentinel.json.DelegatingJSONHandlerImpl#stringValue(java.lang.String)
		 */
		@Override
		public JSONHandler stringValue(String value) throws IOException
		{
			if (getDelegate() == null)
			{
				url = value;
			}
			else
				super.stringValue(value);
			return this;
		}
	}

	/**
	 * A JSON handler to read an integer count.
	 */
	private static class CountHandler extends NullJSONHandlerImpl
	{
		/**
		 * -1 marks that no count has been read; parseCount turns it into 0.
		 */
		private long count		= -1;
		private boolean wantNext	= false;
		
		public long getCount()
		{
			return count;
		}
		
		/* (non-Javadoc)
		 * @see com.novell.sentinel.json.NullJSONHandlerImpl#name(java.lang.String)
		 */
		@Override
		public JSONHandler name(String nameValue) throws IOException
		{
			// Only the value that directly follows a "count" name is parsed; any other name clears
			// the flag.
			wantNext = NAME_COUNT.equals(nameValue);
			return this;
		}

		/* (non-Javadoc)
		 * @see com.novell.sentinel.json.NullJSONHandlerImpl#stringValue(java.lang.String)
		 */
		@Override
		public JSONHandler stringValue(String stringValue) throws IOException
		{
			// Quoted counts are accepted too, so "count":"42" yields 42.
			return numberValue(stringValue);
		}

		/* (non-Javadoc)
		 * @see com.novell.sentinel.json.NullJSONHandlerImpl#numberValue(java.lang.String)
		 */
		@Override
		public JSONHandler numberValue(String numberValue) throws IOException
		{
			if (wantNext)
			{
				try
				{
					count = Long.parseLong(numberValue);
				}
				catch (NumberFormatException nfe)
				{
					throw new IOException("Invalid count value: " + numberValue, nfe);
				}
			}
			// Cleared after every value, so a later value without a "count" name before it is
			// ignored.
			wantNext = false;
			return this;
		}
	}

	/**
	 * Context information for a bean.
	 */
	private static class BeanContext
	{
		/**
		 * Snapshot taken when descending; the fields are final, so popping a context restores
		 * exactly the state that was saved.
		 */
		private final SentinelBean bean;
		private final BeanMetaData<SentinelBean> beanMD;
		private final BeanFieldMetaData fieldMD;
		
		BeanContext(SentinelBean _bean, BeanMetaData<SentinelBean> _beanMD, BeanFieldMetaData _fieldMD)
		{
			bean	= _bean;
			beanMD	= _beanMD;
			fieldMD	= _fieldMD;
		}
		
		public SentinelBean getBean()
		{
			return bean;
		}
		
		public BeanMetaData<SentinelBean> getBeanMD()
		{
			return beanMD;
		}
		
		public BeanFieldMetaData getFieldMD()
		{
			return fieldMD;
		}
	}

	/**
	 * Chooses the metadata for one map entry object. String-to-string maps share one singleton.
	 * Other maps get new metadata on each call, whose "key" and "value" fields copy the map's key
	 * and value types; bean-typed keys or values carry their bean metadata so nested objects
	 * inside them can be built.
	 */
	private static BeanMetaData<SentinelBean> getMapElementMD(BeanMapFieldMetaData fieldMD)
	{
		if (fieldMD.getKeyMD().getType() == Type.STRING && fieldMD.getValueMD().getType() == Type.STRING)
		{
			return StringMapElementBeanMetaData.getInstance();
		}

		// Bean-typed parts need BeanBeanFieldMetaData so startObject can find their bean metadata;
		// other types keep only their Type.
		BeanFieldMetaData keyMD;
		if (fieldMD.getKeyMD().getType() == Type.BEAN)
			keyMD = new BeanBeanFieldMetaData(NAME_KEY, true, fieldMD.getKeyMD().getBeanMetaData());
		else
			keyMD = new BeanFieldMetaData(NAME_KEY, fieldMD.getKeyMD().getType(), true);
		BeanFieldMetaData valueMD;
		if (fieldMD.getValueMD().getType() == Type.BEAN)
			valueMD = new BeanBeanFieldMetaData(NAME_VALUE, true, fieldMD.getValueMD().getBeanMetaData());
		else
			valueMD = new BeanFieldMetaData(NAME_VALUE, fieldMD.getValueMD().getType(), true);
		return new MapElementBeanMetaData(keyMD, valueMD);
	}


	/**
	 * Helper bean for one map entry; endObject reads its key and value and adds them to the map.
	 */
	private static class MapElementBean extends SentinelBean
	{
		MapElementBean(MapElementBeanMetaData metadata)
		{
			super(metadata);
		}
		
		Object getKey()
		{
			return getFieldNoNull(NAME_KEY).getValueObject();
		}
		
		Object getValue()
		{
			return getFieldNoNull(NAME_VALUE).getValueObject();
		}
	}

	private static class MapElementBeanMetaData extends BeanMetaData<SentinelBean>
	{
		MapElementBeanMetaData(BeanFieldMetaData keyMD, BeanFieldMetaData valueMD)
		{
			// The field list is exactly key and then value, under the fixed map-element bean name.
			super(NAME_MAP_ELEMENT, false, Arrays.asList(new BeanFieldMetaData[] {keyMD, valueMD}));
		}

		public MapElementBean newBean()
		{
			return new MapElementBean(this);
		}
	}

	private static class StringMapElementBeanMetaData extends MapElementBeanMetaData
	{
		/**
		 * Created once when the class loads and shared by every string-to-string map.
		 */
		private static StringMapElementBeanMetaData singleton = new StringMapElementBeanMetaData();
		private StringMapElementBeanMetaData()
		{
			super(new BeanFieldMetaData(NAME_KEY, Type.STRING, true), new BeanFieldMetaData(NAME_VALUE, Type.STRING, true));
		}

		static StringMapElementBeanMetaData getInstance()
		{
			return singleton;
		}
	}

	private static class MetaFieldBean extends SentinelBean
	{
		MetaFieldBean()
		{
			super(MetaFieldBeanMetaData.getInstance());
		}
	}

	private static class MetaFieldBeanMetaData extends BeanMetaData<MetaFieldBean>
	{
		private static final MetaFieldBeanMetaData singleton = new MetaFieldBeanMetaData();

		static MetaFieldBeanMetaData getInstance()
		{
			return singleton;
		}

		private MetaFieldBeanMetaData()
		{
			// Named "meta", with the "type" and "@href" fields that BeanParser writes at the top
			// of each outermost object.
			super(NAME_META, false, createFields());
		}
		
		private static Collection<? extends BeanFieldMetaData> createFields()
		{
			List<BeanFieldMetaData> fields = new ArrayList<BeanFieldMetaData>(2);
			fields.add(new BeanFieldMetaData(NAME_TYPE, Type.STRING, false));
			fields.add(new BeanFieldMetaData(NAME_HREF, Type.STRING, false));
			return fields;
		}

		public MetaFieldBean newBean()
		{
			return new MetaFieldBean();
		}
	}

	private static class MetaFieldMetaData extends BeanBeanFieldMetaData
	{
		private static final MetaFieldMetaData singleton = new MetaFieldMetaData();

		static MetaFieldMetaData getInstance()
		{
			return singleton;
		}

		private MetaFieldMetaData()
		{
			// Single shared field that BeanHandler.name returns for "meta"; endObject recognises
			// it by identity comparison, so it must stay a single instance.
			super(NAME_META, false, MetaFieldBeanMetaData.getInstance());
		}
	}

	private static class DeltasBean extends SentinelBean
	{
		DeltasBean()
		{
			super(DeltasBeanMetaData.getInstance());
		}
		
		public int getCreatedCount()
		{
			// The counts are read as ints from the created, deleted and modified fields.
			return getBeanValue(NAME_CREATED).getIntValue();
		}
		
		public int getDeletedCount()
		{
			return getBeanValue(NAME_DELETED).getIntValue();
		}
		
		public int getModifiedCount()
		{
			return getBeanValue(NAME_MODIFIED).getIntValue();
		}
	}

	private static class DeltasBeanMetaData extends BeanMetaData<DeltasBean>
	{
		private static final DeltasBeanMetaData singleton = new DeltasBeanMetaData();

		static DeltasBeanMetaData getInstance()
		{
			return singleton;
		}

		private DeltasBeanMetaData()
		{
			// Besides the three counts, the metadata accepts a "name" field, so a change-count
			// object that carries one is still read without error.
			super(NAME_DELTAS, true, getFields());
		}
		
		private static Collection<BeanFieldMetaData> getFields()
		{
			List<BeanFieldMetaData> fieldDefs = new ArrayList<BeanFieldMetaData>();
			fieldDefs.add(new BeanFieldMetaData(NAME_NAME, Type.STRING, true));
			fieldDefs.add(new BeanFieldMetaData(NAME_CREATED, Type.INTEGER, true));
			fieldDefs.add(new BeanFieldMetaData(NAME_DELETED, Type.INTEGER, true));
			fieldDefs.add(new BeanFieldMetaData(NAME_MODIFIED, Type.INTEGER, true));
			return fieldDefs;
		}
		
		@Override
		public DeltasBean newBean()
		{
			return new DeltasBean();
		}
	}

	private static class LinkFieldBean extends SentinelBean
	{
		LinkFieldBean()
		{
			super(LinkFieldBeanMetaData.getInstance());
		}
	}

	private static class LinkFieldBeanMetaData extends BeanMetaData<LinkFieldBean>
	{
		private static final LinkFieldBeanMetaData singleton = new LinkFieldBeanMetaData();

		static LinkFieldBeanMetaData getInstance()
		{
			return singleton;
		}

		private LinkFieldBeanMetaData()
		{
			// One-field bean holding only "@href", under the name "$$".
			super("$$", false, Collections.singletonList(new BeanFieldMetaData(NAME_HREF, Type.STRING, false)));
		}

		public LinkFieldBean newBean()
		{
			return new LinkFieldBean();
		}
	}

	private static class LinkFieldMetaData extends BeanFieldMetaData
	{
		private static final MetaFieldMetaData singleton = new MetaFieldMetaData();

		static MetaFieldMetaData getInstance()
		{
			return singleton;
		}

		private LinkFieldMetaData()
		{
			// Marker field of LINK type, under the name "$$".
			super("$$", Type.LINK, false);
		}
	}

	/**
	 * A JSON parser for a bean.
	 */
	private class BeanParser implements JSONParser
	{
		/**
		 * Bean that is replayed as events; this parser writes through its handler and reads no
		 * input.
		 */
		private final B bean;
		private JSONHandler handler;
		
		BeanParser(B _bean)
		{
			bean = _bean;
		}
		
		/* (non-Javadoc)
		 * @see com.novell.sentinel.json.JSONParser#setHandler(com.novell.sentinel.json.JSONHandler)
		 */
		public void setHandler(JSONHandler _handler)
		{
			handler = _handler;
		}

		/* (non-Javadoc)
		 * @see com.novell.sentinel.json.JSONParser#getHandler()
		 */
		public JSONHandler getHandler()
		{
			return handler;
		}

		/* (non-Javadoc)
		 * @see com.novell.sentinel.json.JSONParser#parse()
		 */
		public void parse() throws JSONParseException
		{
			// A handler must be set before parse. IOExceptions from the handler are wrapped with a
			// fixed message, and any other failure is wrapped as it is.
			if (handler == null)
				throw new JSONParseException("JSONHandler is not set.");
			try
			{
				outputJSON(bean, true);
			}
			catch (IOException ioe)
			{
				throw new JSONParseException("Error from JSONHandler", ioe);
			}
			catch (Throwable t)
			{
				throw new JSONParseException(t);
			}
		}
		
		private void outputJSON(SentinelBean bean, boolean topLevel) throws IOException
		{
			handler.startObject();
			
			// Only the outermost bean gets a "meta" object with its type and, when the link is
			// set, its "@href"; nested beans are written with their fields alone.
			if (topLevel)
			{
				handler.name(NAME_META);
				handler.startObject().name(NAME_TYPE).stringValue(bean.getBeanName());
				if (!bean.isLinkClear())
					handler.name(NAME_HREF).stringValue(bean.getLink());
				handler.endObject();
			}
			
			// Fields are emitted in the order bean.fields() returns them, each as a name followed
			// by its value.
			for (Map.Entry<String, BeanValue> field : bean.fields())
			{
				handler.name(field.getKey());
				outputValue(field.getValue());
			}
			handler.endObject();
		}
		
		private void outputValue(BeanValue value) throws IOException
		{
			// A null value becomes JSON null whatever its type, which BeanHandler reads back as a
			// cleared field or a null element.
			if (value.isNull())
			{
				handler.nullValue();
			}
			else
			{
				switch (value.getType())
				{
					case STRING:
					// Dates travel in their string form, so a reader relies on the field type to
					// turn them back into dates.
					case DATE:
					{		// Convert all to Strings.
						handler.stringValue(value.getStringValue());
						break;
					}
					
					case BOOLEAN:
					{
						handler.booleanValue(value.getBooleanValue());
						break;
					}
					
					// Numeric values are sent as their text through numberValue, so the handler
					// receives the exact string form.
					case INTEGER:
					case LONG:
					case DOUBLE:
					{
						handler.numberValue(value.getStringValue());
						break;
					}

					case LINK:
					{	// Create a meta object.
						// A link is written as an object with a single "@href", the form
						// BeanHandler expects after a LINK field name.
						handler.startObject();
						handler.name(NAME_HREF).stringValue(value.getStringValue());
						handler.endObject();
						break;
					}

					case BEAN:
					{
						outputJSON(value.getBeanValue(), false);
						break;
					}

					case LIST:
					case SET:
					{
						handler.startArray();
						if (!value.getCollectionValue().isEmpty())
						{
							// One helper value, typed by the element metadata, is reused for every
							// element, so each element is written according to the element type.
							BeanValue helper = ((BeanCollectionValue)value).getElementMD().newValue();
							for (Object element : value.getCollectionValue())
							{
								helper.setValueObject(element);
								outputValue(helper);
							}
						}
						handler.endArray();
						break;
					}

					case MAP:
					{
						handler.startArray();
						// Each entry becomes a {"key": k, "value": v} object inside an array; for
						// example, the map {a=1} with an integer value yields
						// [{"key":"a","value":1}].
						if (!value.getMapValue().isEmpty())
						{
							// Separate key and value helpers are reused across entries;
							// setValueObject resets each one before it is written.
							BeanValue keyHelper	= ((BeanMapValue)value).getKeyMD().newValue();
							BeanValue valueHelper = ((BeanMapValue)value).getValueMD().newValue();
							for (Map.Entry<? extends Object, ? extends Object> entry : value.getMapValue().entrySet())
							{
								handler.startObject();
								handler.name(NAME_KEY);
								keyHelper.setValueObject(entry.getKey());
								outputValue(keyHelper);
								handler.name(NAME_VALUE);
								valueHelper.setValueObject(entry.getValue());
								outputValue(valueHelper);
								handler.endObject();
							}
						}
						handler.endArray();
						break;
					}
				}
			}
		}
	}
}
