/*
 * Assembles the application's AuthenticationManager bean: each injected AuthenticationProvider is
 * added to the context's AuthenticationManagerBuilder, user-details login is added when both its
 * beans exist, and the manager is then taken from AuthenticationConfiguration.
 */
package org.normevik.springsecurity.oauth2.server.authorization.autoconfigure;

import java.util.List;

import org.jspecify.annotations.Nullable;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.authentication.configuration.AuthenticationConfiguration;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.password.PasswordEncoder;

@Configuration(proxyBeanMethods = false)
public class AuthenticationManagerConfiguration {

	/**
	 * Providers injected by Spring, registered on the builder in list order.
	 */
	private final List<AuthenticationProvider> authenticationProviders;

	public AuthenticationManagerConfiguration(List<AuthenticationProvider> authenticationProviders) {
		this.authenticationProviders = authenticationProviders;
	}

	@Bean
	public AuthenticationManager authenticationManager(@Nullable UserDetailsService userDetailsService,
			@Nullable PasswordEncoder passwordEncoder, AuthenticationConfiguration authenticationConfiguration,
			ApplicationContext context) throws Exception {

		// All setup goes onto the shared builder bean from the context, so it has to happen before
		// the manager is requested below.
		AuthenticationManagerBuilder authBuilder = context.getBean(AuthenticationManagerBuilder.class);
		for (AuthenticationProvider authenticationProvider : this.authenticationProviders) {
			authBuilder.authenticationProvider(authenticationProvider);
		}
		// If either bean is absent, this step adds nothing beyond the injected providers.
		if (userDetailsService != null && passwordEncoder != null) {
			authBuilder.userDetailsService(userDetailsService).passwordEncoder(passwordEncoder);
		}
		// Requested last so the manager reflects the providers and user-details settings placed on
		// the builder above.
		return authenticationConfiguration.getAuthenticationManager();
	}

}
