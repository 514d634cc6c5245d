// Stand-in for the Facebook SDK's GraphResponse: nothing is read from it here.
package com.facebook;

public class GraphResponse {
	GraphResponse() {
	}
}
