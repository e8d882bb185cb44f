/*
 * Lists three package-private instruction kinds: front, back and preview.
 */
package com.alvetec.rdcframework.activities;

enum RDCInstructionKind
{
	FRONT,
	BACK,
	PREVIEW;
}
