package com.fenvevo.merchant.Models;

/** A catalogue entity (shelf, product, price) that the merchant backend stores and sends back as JSON. */
public abstract class kcEntity extends kcObject {
}
