// Stand-in for a Vungle Publisher SDK internal (not served): the class whose a_2 the first commit's factory builds.
package com.vungle.publisher;

public class lj {
    public static class a_2 {
    }
}
