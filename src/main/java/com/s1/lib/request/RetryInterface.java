package com.s1.lib.request;

/** Marks a request's retry policy; RequestBuilder keeps it, nothing retries yet. */
public interface RetryInterface {
}
