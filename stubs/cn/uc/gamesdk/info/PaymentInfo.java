/*
 * Stand-in for the UC game SDK (sign-in, billing, float button; the real SDK and its screens are not rebuilt).
 */
package cn.uc.gamesdk.info;

public class PaymentInfo {
	private String customInfo, notifyUrl;
	private int serverId;
	private float amount;

	public void setCustomInfo(String customInfo) {
		this.customInfo = customInfo;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public void setNotifyUrl(String notifyUrl) {
		this.notifyUrl = notifyUrl;
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}

	@Override
	public String toString() {
		return "amount=" + amount + " serverId=" + serverId + " notifyUrl=" + notifyUrl + " customInfo=" + customInfo;
	}
}
