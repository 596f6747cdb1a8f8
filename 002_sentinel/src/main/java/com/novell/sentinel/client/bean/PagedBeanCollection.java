package com.novell.sentinel.client.bean;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One page of beans from a listing, in the order read, with the URLs of the pages around it and
 * the change counts when they were asked for.
 */
public class PagedBeanCollection<B extends SentinelBean> extends AbstractCollection<B> {

    private final BeanTransporter<B> transporter;

    private final List<B> beans = new ArrayList<B>();

    private String nextPageURL;

    private String previousPageURL;

    private int createdCount;

    private int deletedCount;

    private int modifiedCount;

    public PagedBeanCollection(BeanTransporter<B> transporter) {
        this.transporter = transporter;
    }

    /**
     * @return the transporter that loaded this page, which can load the next one
     */
    public BeanTransporter<B> getTransporter() {
        return transporter;
    }

    public void addBean(B bean) {
        beans.add(bean);
    }

    @Override
    public Iterator<B> iterator() {
        return beans.iterator();
    }

    @Override
    public int size() {
        return beans.size();
    }

    public String getNextPageURL() {
        return nextPageURL;
    }

    public void setNextPageURL(String nextPageURL) {
        this.nextPageURL = nextPageURL;
    }

    public String getPreviousPageURL() {
        return previousPageURL;
    }

    public void setPreviousPageURL(String previousPageURL) {
        this.previousPageURL = previousPageURL;
    }

    public void setDeltaCounts(int created, int deleted, int modified) {
        this.createdCount = created;
        this.deletedCount = deleted;
        this.modifiedCount = modified;
    }

    public int getCreatedCount() {
        return createdCount;
    }

    public int getDeletedCount() {
        return deletedCount;
    }

    public int getModifiedCount() {
        return modifiedCount;
    }
}
