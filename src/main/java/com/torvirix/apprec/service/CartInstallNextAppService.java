package com.torvirix.apprec.service;

import android.content.Intent;

import com.torvirix.apprec.cart.AppsCart;

/**
 * For each intent, restores the cart from the database and reads its first entry when the cart is
 * not empty.
 */
public class CartInstallNextAppService extends TiIntentService {
	private static final String MODULE_NAME = "CartInstallNextAppService";

	private static final int LOG_BITMASK = 0;
	
	public CartInstallNextAppService() {
		// Arguments to super class constructor: debugging stuff
		super("CartInstallNextAppService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		super.onHandleIntent(intent);
		
		AppsCart cart = new AppsCart(this);
		
		// Restore cart from DB
		cart.restoreCartFromDB();

		// Cart is not empty
		if (cart.getCachedCartSize() > 0) {
			AppsCart.AppInCartData acd = (AppsCart.AppInCartData) cart.getCachedAppsInCart().get(0);
		}
	}
}
