package org.tensorflow.lite

import java.io.DataInputStream
import java.io.File

/**
 * Stand-in for the on-device network runtime (its native library can't run here). It runs one model format of
 * its own: a single dense layer with a sigmoid. The file holds, big-endian, the int input count n and output
 * count m, then m rows of n float weights, then m float biases.
 */
class Interpreter(modelFile: File) {

    private val weights: Array<FloatArray>
    private val biases: FloatArray

    init {
        DataInputStream(modelFile.inputStream().buffered()).use { input ->
            val inputs = input.readInt()
            val outputs = input.readInt()
            weights = Array(outputs) { FloatArray(inputs) { input.readFloat() } }
            biases = FloatArray(outputs) { input.readFloat() }
        }
    }

    /** Runs a batch: [input] is float[batch][n], [output] gets float[batch][m]. */
    fun run(input: Any, output: Any) {
        val inputs = input as Array<*>
        val outputs = output as Array<*>
        for (b in inputs.indices) {
            val x = inputs[b] as FloatArray
            require(x.size == weights[0].size) { "Input of ${x.size}, the model takes ${weights[0].size}" }
            val y = outputs[b] as FloatArray
            for (o in weights.indices) {
                var sum = biases[o]
                for (i in x.indices) sum += weights[o][i] * x[i]
                y[o] = (1 / (1 + Math.exp(-sum.toDouble()))).toFloat()
            }
        }
    }
}
