/*
 * Holds a user account's profile, balance and verification flags, filled in one pass by fromJson
 * from a server JSON object. fromJson reads each top-level field with the strict org.json getters,
 * so every key it names must be present, then builds the nested Verification from the object under
 * "data" and attaches it. Both classes implement Serializable, so an Account can be serialized
 * together with its Verification.
 */
package app.config;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Account implements Serializable {

	/**
	 * Verification flags and the OTP read from the account JSON's "data" object; fromJson sets
	 * every field through the setters, and only otp, loginNotify and orderVerifyPassword have
	 * getters.
	 */
	public static class Verification implements Serializable {
		private String otp;
		private boolean emailVerified;
		private boolean ktpVerified;
		private boolean loginNotify;
		private boolean orderVerifyPassword;
		private boolean phoneVerified;

		public String getOtp() {
			return otp;
		}

		public boolean getLoginNotify() {
			return loginNotify;
		}
		public boolean getOrderVerifyPassword() {
			return orderVerifyPassword;
		}

		public void setEmailVerified(boolean emailVerified) {
			this.emailVerified = emailVerified;
		}
		public void setKtpVerified(boolean ktpVerified) {
			this.ktpVerified = ktpVerified;
		}
		public void setLoginNotify(boolean loginNotify) {
			this.loginNotify = loginNotify;
		}
		public void setOtp(String otp) {
			this.otp = otp;
		}
		public void setOrderVerifyPassword(boolean orderVerifyPassword) {
			this.orderVerifyPassword = orderVerifyPassword;
		}
		public void setPhoneVerified(boolean phoneVerified) {
			this.phoneVerified = phoneVerified;
		}
	}

	/**
	 * Each getInt, getString, getBoolean and getJSONObject call throws JSONException when its key
	 * is missing or cannot be converted, so one absent key such as "reg_date" aborts the whole
	 * parse and no partly filled Account is returned.
	 */
	public static Account fromJson(JSONObject data) throws JSONException {
		Account account = new Account();
		account.setAccountId(data.getInt("id"));
		account.setUsername(data.getString("username"));
		account.setName(data.getString("name"));
		account.setEmail(data.getString("email"));
		account.setGender(data.getString("gender"));
		account.setPhone(data.getString("phone"));
		account.setAddress(data.getString("address"));
		account.setBalance(data.getInt("balance"));
		account.setBalanceStr(data.getString("balance_str"));
		account.setStatus(data.getString("status"));
		account.setType(data.getString("type"));
		// The verification flags sit one level down under "data", not at the top level; a missing
		// or non-object "data" throws here, before totalTrx and regDate are read.
		JSONObject verificationObj = data.getJSONObject("data");
		Account.Verification verification = new Account.Verification();
		verification.setPhoneVerified(verificationObj.getBoolean("phone_verified"));
		verification.setEmailVerified(verificationObj.getBoolean("email_verified"));
		verification.setKtpVerified(verificationObj.getBoolean("ktp_verified"));
		verification.setOtp(verificationObj.getString("otp"));
		verification.setLoginNotify(verificationObj.getBoolean("login_notify"));
		verification.setOrderVerifyPassword(verificationObj.getBoolean("order_verify_password"));
		account.setVerification(verification);
		account.setTotalTrx(data.getInt("total_trx"));
		account.setRegDate(data.getString("reg_date"));
		return account;
	}

	private String address;
	/**
	 * Text form of the balance, kept exactly as the server sent it in "balance_str", next to the
	 * integer in balance.
	 */
	private String balanceStr;
	private Account.Verification verification;
	private String email;
	private String gender;
	/**
	 * Taken from the JSON key "id".
	 */
	private int accountId;
	private String name;
	private String phone;
	private String regDate;
	private String status;
	private int totalTrx;
	private String type;
	private String username;
	private int balance;

	public void setUsername(String username) {
		this.username = username;
	}

	public String getAddress() {
		return this.address;
	}

	public String getBalanceStr() {
		return this.balanceStr;
	}

	public Account.Verification getVerification() {
		return verification;
	}

	public String getEmail() {
		return this.email;
	}

	public String getGender() {
		return this.gender;
	}

	public String getName() {
		return this.name;
	}

	public String getPhone() {
		return this.phone;
	}

	public String getRegDate() {
		return this.regDate;
	}

	public String getStatus() {
		return this.status;
	}

	public int getTotalTrx() {
		return this.totalTrx;
	}

	public String getType() {
		return this.type;
	}

	public String getUsername() {
		return this.username;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setBalance(int balance) {
		this.balance = balance;
	}

	public void setBalanceStr(String balanceStr) {
		this.balanceStr = balanceStr;
	}

	public void setVerification(Account.Verification verification) {
		this.verification = verification;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setRegDate(String regDate) {
		this.regDate = regDate;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setTotalTrx(int totalTrx) {
		this.totalTrx = totalTrx;
	}

	public void setType(String type) {
		this.type = type;
	}
}
