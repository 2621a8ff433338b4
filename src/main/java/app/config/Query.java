package app.config;

public class Query {

    private String query;
    private String sortOrder;
    private String filter;

    private int offset;
    private int limit;

    private boolean ascending;
    private boolean cached;

    private long since;
    private long until;

    public String getQuery() {
        return this.query;
    }

    public long getUntil() {
        return this.until;
    }

    public long getSince() {
        return this.since;
    }

    public String getSortOrder() {
        return this.sortOrder;
    }

    public boolean isAscending() {
        return this.ascending;
    }

    public boolean isCached() {
        return this.cached;
    }

    public Query setAscending(boolean b) {
        this.ascending = b;
        return this;
    }

    public Query setCached(boolean b) {
        this.cached = b;
        return this;
    }

    public Query setQuery(String s) {
        this.query = s;
        return this;
    }

    public Query setUntil(long i) {
        this.until = i;
        return this;
    }

    public Query setSince(long i) {
        this.since = i;
        return this;
    }

    public Query setSortOrder(String s) {
        this.sortOrder = s;
        return this;
    }

    public Query setLimit(int i) {
        this.limit = i;
        return this;
    }

    public Query setOffset(int i) {
        this.offset = i;
        return this;
    }

    public Query setFilter(String filter) {
        this.filter = filter;
        return this;
    }

}
