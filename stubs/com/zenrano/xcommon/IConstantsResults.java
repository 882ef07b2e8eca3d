// Stand-in for the agent SDK's result constants: the agent is host code that can't be had here.
// The launcher implements it but uses none of it.
package com.zenrano.xcommon;

public interface IConstantsResults {
}
