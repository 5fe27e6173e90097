package com.callelio.nativstore.http2;

/**
 * HttpClient extends this class, which brings the scheme constants into its scope.
 */
public abstract class RequestTypes
{

    public static final class Scheme
    {
        /**
         * Connection schemes as int constants: HTTPS or plain HTTP.
         */
        public static final int SECURE = 1;
        public static final int PLAIN = 2;

        protected Scheme() {}

        private static final int[] VALUES = new int[] { SECURE, PLAIN };
    }
}
