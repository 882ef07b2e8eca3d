// Stand-in for the agent SDK's test attribute: the agent is host code that can't be had here.
package com.zenrano.xcommon;

public class CAttribute {
}
