package app.config;

public class PaymentRecord {
    private String accountName;
    private String accountNumber;
    private String amount;
    private String bankName;
    private String channel;
    private long createdAt;
    private String currency;
    private String expiry;
    private String memo;
    private String note;
    private int paymentType;
    private String proofUrl;
    private String reference;
    private String receiptUrl;
    private long updatedAt;

    public String getAccountName() {
        return this.accountName;
    }

    public String getBankName() {
        return this.bankName;
    }

    public long getCreatedAt() {
        return this.createdAt;
    }

    public String getReference() {
        return this.reference;
    }

    public String getChannel() {
        return this.channel;
    }

    public String getAmount() {
        return this.amount;
    }

    public String getProofUrl() {
        return this.proofUrl;
    }

    public long getUpdatedAt() {
        return this.updatedAt;
    }

    public String getReceiptUrl() {
        return this.receiptUrl;
    }

    public int getPaymentType() {
        return this.paymentType;
    }

    public String getAccountNumber() {
        return this.accountNumber;
    }

    public String getMemo() {
        return this.memo;
    }

    public String getExpiry() {
        return this.expiry;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setProofUrl(String proofUrl) {
        this.proofUrl = proofUrl;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setReceiptUrl(String receiptUrl) {
        this.receiptUrl = receiptUrl;
    }

    public void setPaymentType(int paymentType) {
        this.paymentType = paymentType;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }
}
