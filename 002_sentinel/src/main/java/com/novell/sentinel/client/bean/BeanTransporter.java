package com.novell.sentinel.client.bean;

/**
 * Moves beans of one type to and from the collection that a server holds. Each call makes one
 * request and hands its outcome to the callback.
 *
 * @param <B> type of the beans
 */
public interface BeanTransporter<B extends SentinelBean> {

    /**
     * Counts the beans that match the query, or all of them when the query is null.
     */
    void count(String query, OnBeanCount onCount);

    /**
     * Loads the first page of the beans that match the query (all when null), with only the given
     * fields when fields is not null, and the change counts when changeCount is true.
     */
    void list(String query, int pageSize, Iterable<String> fields, boolean changeCount, OnBeanPageLoad<B> onLoad);

    /**
     * Loads the page at the URL, for example the next page's URL of a page.
     */
    void listFromURL(String url, int pageSize, Iterable<String> fields, boolean changeCount, OnBeanPageLoad<B> onLoad);

    void get(String url, Iterable<String> fields, OnBeanLoad<B> onLoad);

    void get(String url, OnOctetStreamLoad onLoad);

    /**
     * Stores the bean at its link.
     */
    void put(B bean, OnBeanPut onPut) throws BeanSerializationException;

    void put(String url, byte[] data, OnBeanPut onPut);

    /**
     * Adds the bean to the collection; the callback gets the new object's URL.
     */
    void post(B bean, OnBeanPost onPost) throws BeanSerializationException;

    void delete(String url, OnBeanDelete onDelete);

    void cleanup(String deleteUrl, OnBeanDelete onDelete);
}
