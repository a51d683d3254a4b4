package com.syratec.foundation;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/** Holds the Spring application context so that code outside Spring can look up its beans. */
@Component
public class SccAppContextUtil implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        applicationContext = context;
    }

    public static <T> T getService(Class<T> type) {
        return applicationContext.getBean(type);
    }
}
