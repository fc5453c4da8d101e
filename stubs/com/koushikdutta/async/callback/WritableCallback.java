// Stand-in for the maker's async library: WritableCallback. The built code only stores one on a socket
// and never has it called, so it has no members here.
package com.koushikdutta.async.callback;

public interface WritableCallback {
}
