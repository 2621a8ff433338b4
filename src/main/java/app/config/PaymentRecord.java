/*
 * Mutable bean for one payment entry: amount and fee as long numbers and as text, the destination
 * bank, branch and account details, a status, a date and short time, and a receipt link. Strings
 * start null and numbers zero until set, and no setter checks or converts its value.
 */
package app.config;

public class PaymentRecord {
    private String accountName;
    private String receiptUrl;
    private String branchCity;
    private String accountNumber;
    private String bankName;
    /**
     * amount and amountText are independent fields; setAmount does not update the text form, so a
     * caller changing the amount must also set amountText itself.
     */
    private long amount;
    private String branchCode;
    private String status;
    private String shortTime;
    private String bankCode;
    private int id;
    private String date;
    private String amountText;
    private String feeText;
    /**
     * fee pairs with feeText in the same way as amount with amountText; long leaves room for sums
     * beyond the int range, and no formatting is done here.
     */
    private long fee;

    public String getAccountName() {
        return this.accountName;
    }

    public String getAccountNumber() {
        return this.accountNumber;
    }

    public long getAmount() {
        return this.amount;
    }

    public String getAmountText() {
        return this.amountText;
    }

    public String getBankName() {
        return this.bankName;
    }

    public String getBranchCity() {
        return this.branchCity;
    }

    public String getDate() {
        return this.date;
    }

    public long getFee() {
        return this.fee;
    }

    public String getFeeText() {
        return this.feeText;
    }

    public int getId() {
        return this.id;
    }

    public String getReceiptUrl() {
        return this.receiptUrl;
    }

    public String getShortTime() {
        return this.shortTime;
    }

    public String getStatus() {
        return this.status;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public void setAmountText(String amountText) {
        this.amountText = amountText;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public void setBranchCity(String branchCity) {
        this.branchCity = branchCity;
    }

    public void setBranchCode(String branchCode) {
        this.branchCode = branchCode;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setFee(long fee) {
        this.fee = fee;
    }

    public void setFeeText(String feeText) {
        this.feeText = feeText;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setReceiptUrl(String receiptUrl) {
        this.receiptUrl = receiptUrl;
    }

    public void setShortTime(String shortTime) {
        this.shortTime = shortTime;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
