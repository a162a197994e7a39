package evdatix;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a method as requiring an SSO token as part of the current session acquisition.
 * This annotation must be used on the methods doing session acquisition.
 *
 */
@Documented
@Target(ElementType.METHOD)
public @interface ssoToken {
   /**
    * Different type of SSO tokens supported by VC.
    *
    * <p>This enum lists the different types of tokens like the bearer tokens or
    * the holder of key tokens that are used for different types of session
    * initiation.
    *
    */
   public static enum TokenType {SAML20_HOK, SAML20_Bearer, SAML20_ALL}

   /**
    * Sets the tokenType to be acquired during SSO login.
    * The default token type is SAML20_ALL. If using holder of key tokens, the developer
    * must use the holder of key access token initialization method.
    *
    * @return type of token
    */
   TokenType tokenType() default TokenType.SAML20_ALL;
}
