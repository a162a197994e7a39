// Stand-in (stubs/) for the SSO client's token type; SamlTokenImpl is the one kind of token.
package com.vmware.vim.sso.client;

public interface SamlToken {
}
