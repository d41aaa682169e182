package com.galveno.aflatum.provider;

/**
 * Посредник между приложением и yandex metrica
 *
 */
public class MetricaContentProvider extends com.yandex.metrica.MetricaContentProvider {
}
