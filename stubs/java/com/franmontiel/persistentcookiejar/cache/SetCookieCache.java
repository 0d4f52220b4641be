/*
 * Stand-in for SetCookieCache of the persistent-cookie-jar library, which no Maven registry
 * serves: only the constructor that the SDK calls.
 */
package com.franmontiel.persistentcookiejar.cache;

public class SetCookieCache {
}
