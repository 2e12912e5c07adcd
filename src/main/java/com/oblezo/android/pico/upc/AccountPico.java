/*
 * Wraps the device's Google accounts, fetched from AccountManager, and one account that is either
 * picked from them or built from a name and type. setAccounts must run before setAccount or
 * getItem, because both index the loaded array.
 */
package com.oblezo.android.pico.upc;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class AccountPico {

	private Account[] accounts = null;
	private Account account = null;
	private Context context = null;
	
	public AccountPico(Context context) {
		this.context = context;
	}
	
	public void setAccounts(){
		AccountManager ac = AccountManager.get(context);
		accounts = ac.getAccountsByType("com.google");
	}
	
	/**
	 * Item must be a valid index into the array loaded by setAccounts.
	 */
	public void setAccount(int item){
		account = accounts[item];
	}
	
	public void createAccount(String name, String type){
		// A null name or type leaves the current account unchanged.
		if(name != null && type != null){
			account = new Account(name, type);
		}
	}
	
	public String getName(){
		return account == null ? null : account.name;
	}
	
	public String getType(){
		return account == null ? null : account.type;
	}
	
	/**
	 * -1 means setAccounts has not run yet.
	 */
	public int getLength(){
		return accounts == null ? -1 : accounts.length;
	}
	
	public String getItem(int index){
		return accounts == null ? null : accounts[index].name;
	}

	public Account getAccount() {
		return account;
	}
	
}
