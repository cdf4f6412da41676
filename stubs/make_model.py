# Generator of the plain stand-in for the trained fetal detection model, which can't be had here:
# it writes src/main/assets/fetal_detection.onnx. It needs Debian's python3-onnx (run it with
# /usr/bin/python3). The model cuts the 640x640 letterbox into 20x20 cells of 32 pixels, one
# anchor each: the box is the cell, class 0 scores a bright grey or white cell, class 1 a red
# one, the first two mask coefficients repeat the two scores, and the first two prototypes at
# 160x160 are high over bright and over red pixels. Dark pixels and the letterbox grey (114/255)
# score 0.
import numpy as np
from onnx import TensorProto, checker, helper, numpy_helper, save

cells = 20
centres = np.arange(cells, dtype=np.float32) * 32 + 16
boxes = np.stack([np.tile(centres, cells), np.repeat(centres, cells),
                  np.full(cells * cells, 32, np.float32), np.full(cells * cells, 32, np.float32)])
# Input planes are B, G, R. Rows: class 0 = 2G - 1, class 1 = R - G, then the same two as mask
# coefficients and 30 zero coefficients.
score_w = np.zeros((34, 3, 1, 1), np.float32)
score_b = np.zeros(34, np.float32)
for row in (0, 2):
    score_w[row, :, 0, 0] = [0, 2, 0]
    score_b[row] = -1
    score_w[row + 1, :, 0, 0] = [0, -1, 1]
# Prototype 0 = 20 * (2G - 1), prototype 1 = 20 * (2(R - G) - 1), the others 0.
proto_w = np.zeros((32, 3, 1, 1), np.float32)
proto_b = np.zeros(32, np.float32)
proto_w[0, :, 0, 0] = [0, 40, 0]
proto_w[1, :, 0, 0] = [0, -40, 40]
proto_b[:2] = -20

init = [numpy_helper.from_array(a, n) for a, n in [
    (boxes[None], "boxes"), (score_w, "score_w"), (score_b, "score_b"),
    (proto_w, "proto_w"), (proto_b, "proto_b"), (np.float32(0), "zero"), (np.float32(1), "one"),
    (np.array([1, 34, cells * cells], np.int64), "flat")]]
nodes = [
    helper.make_node("AveragePool", ["images"], ["cells"], kernel_shape=[32, 32], strides=[32, 32]),
    helper.make_node("Conv", ["cells", "score_w", "score_b"], ["raw"]),
    helper.make_node("Clip", ["raw", "zero", "one"], ["scores"]),
    helper.make_node("Reshape", ["scores", "flat"], ["rows"]),
    helper.make_node("Concat", ["boxes", "rows"], ["output0"], axis=1),
    helper.make_node("AveragePool", ["images"], ["small"], kernel_shape=[4, 4], strides=[4, 4]),
    helper.make_node("Conv", ["small", "proto_w", "proto_b"], ["output1"]),
]
graph = helper.make_graph(nodes, "stand-in", [helper.make_tensor_value_info("images", TensorProto.FLOAT, [1, 3, 640, 640])],
                          [helper.make_tensor_value_info("output0", TensorProto.FLOAT, [1, 38, cells * cells]),
                           helper.make_tensor_value_info("output1", TensorProto.FLOAT, [1, 32, 160, 160])], init)
model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)])
model.ir_version = 7
checker.check_model(model)
save(model, "src/main/assets/fetal_detection.onnx")
