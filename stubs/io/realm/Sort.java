// Stand-in for Realm Java (not served): sort order of queries and results.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
