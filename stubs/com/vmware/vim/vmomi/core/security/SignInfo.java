/*
 * Stand-in for vmomi's SignInfo (vCenter's SDK can't be had here): what a
 * request to the lookup service is signed with.
 */
package com.vmware.vim.vmomi.core.security;

public interface SignInfo {
}
