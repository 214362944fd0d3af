/*
 * Immutable EventBus payload; MainActivity passes both fields unchanged to the page's
 * onMessageEvent.
 */
package com.selsaro.FoodBeverage;

/**
 * EventBus 事件：type 说明来源，message 为内容
 */
public class MessageEvent {
	public final String type;
	public final String message;

	public MessageEvent(String type, String message) {
		this.type = type;
		this.message = message;
	}
}
