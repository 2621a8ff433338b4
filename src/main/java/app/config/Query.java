/*
 * Chainable parameter object for a query: id, name, filter, paging offset and limit, sort
 * direction, an enabled flag and an amount range.
 */
package app.config;

public class Query {

    private String id;
    private String name;
    private String filter;

    /**
     * offset and limit default to 0 and are stored without range checks.
     */
    private int offset;
    private int limit;

    private boolean ascending;
    private boolean enabled;

    /**
     * Amounts are long, so values past the int range fit; nothing here checks that minAmount is
     * not above maxAmount.
     */
    private long minAmount;
    private long maxAmount;

    public String getId() {
        return this.id;
    }

    public long getMaxAmount() {
        return this.maxAmount;
    }

    public long getMinAmount() {
        return this.minAmount;
    }

    public String getName() {
        return this.name;
    }

    public boolean isAscending() {
        return this.ascending;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Each setter returns this, e.g. new Query().setOffset(20).setLimit(10).setAscending(true)
     * sets three fields in one expression.
     */
    public Query setAscending(boolean b) {
        this.ascending = b;
        return this;
    }

    public Query setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public Query setId(String id) {
        this.id = id;
        return this;
    }

    public Query setMaxAmount(long maxAmount) {
        this.maxAmount = maxAmount;
        return this;
    }

    public Query setMinAmount(long minAmount) {
        this.minAmount = minAmount;
        return this;
    }

    public Query setName(String name) {
        this.name = name;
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
