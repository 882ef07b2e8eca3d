// Stand-in for the agent SDK's test parameter: the agent is host code that can't be had here.
package com.zenrano.xcommon.type;

public class CParam {
}
