/*
 * Tests that the context's single AuthenticationManager checks username and password against the
 * in-memory user store, also accepts tokens handled by the imported TestingAuthenticationProvider,
 * and is the same instance AuthenticationConfiguration hands out. The Config class below supplies
 * the users, the encoder and the extra provider.
 */
package org.normevik.springsecurity.oauth2.server.authorization.autoconfigure;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.TestingAuthenticationProvider;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.config.annotation.authentication.configuration.AuthenticationConfiguration;
import org.springframework.security.config.annotation.authentication.configuration.EnableGlobalAuthentication;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;

class AuthenticationManagerConfigurationTests {

	/**
	 * JUnit's default lifecycle makes a new test instance per test method, so every test starts
	 * with a freshly built context and manager.
	 */
	private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Config.class);

	private final AuthenticationManager manager = this.context.getBean(AuthenticationManager.class);

	@Test
	void passwordSignIn() {
		Assertions.assertTrue(this.manager.authenticate(token("ann", "pw")).isAuthenticated());
		Assertions.assertThrows(BadCredentialsException.class, () -> this.manager.authenticate(token("ann", "no")));
		// An unknown user must raise the same exception as a wrong password, so a caller cannot
		// tell the two cases apart.
		Assertions.assertThrows(BadCredentialsException.class, () -> this.manager.authenticate(token("bob", "pw")));
	}

	@Test
	void providerSignIn() {
		// Only the imported TestingAuthenticationProvider can accept this token type, so this
		// passing shows the manager also consults providers registered as beans.
		Assertions.assertTrue(this.manager.authenticate(new TestingAuthenticationToken("t", "t", "T")).isAuthenticated());
	}

	@Test
	void oneManager() throws Exception {
		// Fails if the context ends up with a second manager separate from the one
		// AuthenticationConfiguration builds.
		Assertions.assertSame(this.manager, this.context.getBean(AuthenticationConfiguration.class).getAuthenticationManager());
	}

	private static UsernamePasswordAuthenticationToken token(String name, String password) {
		// The token starts out unauthenticated, so the true result in passwordSignIn can only come
		// from the manager.
		return UsernamePasswordAuthenticationToken.unauthenticated(name, password);
	}

	/**
	 * Registers the AuthenticationConfiguration bean that oneManager looks up.
	 */
	@EnableGlobalAuthentication
	@Import({ AuthenticationManagerConfiguration.class, TestingAuthenticationProvider.class })
	static class Config {

		@Bean
		InMemoryUserDetailsManager users() {
			// The {noop} prefix tells the delegating encoder to compare "pw" as plain text.
			return new InMemoryUserDetailsManager(User.withUsername("ann").password("{noop}pw").build());
		}

		@Bean
		PasswordEncoder encoder() {
			return PasswordEncoderFactories.createDelegatingPasswordEncoder();
		}

	}

}
