/*
 * Stand-in for libjnnat, the ESee P2P NAT-traversal library (not to be had).
 * Esee only loads it; the ESee stand-in (esee.c) talks to the box stand-in directly,
 * so there is nothing here.
 */
