/* Stand-in for one store's billing and sign-in SDK; StorePayment says what it does. */
package org.cocos2dx.sdk;

public class GYouPayment extends StorePayment {
}
